package com.symerex.client.connect.core.util;

import com.facebook.drawee.controller.BaseControllerListener;

/**
 * An image load listener with nothing to do by default; override the events of interest
 * (onSubmit when the load starts, onFinalImageSet when the image is shown, onFailure).
 */
public class SimpleFrescoControllerListener extends BaseControllerListener<Object> {
}
