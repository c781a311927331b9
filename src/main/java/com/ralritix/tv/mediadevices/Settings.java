/*
 * Builds key-to-action lookup tables once per process and keeps them in static fields. Each load
 * method creates its map on first call and returns that same instance afterwards. Three of the
 * maps are filled from /system/etc/controller.xml through parsersKeyMap, while the character map
 * gets two fixed entries. Because the field is assigned before parsing, a failed parse leaves an
 * empty or partly filled map, and later calls return it without retrying.
 */
package com.ralritix.tv.mediadevices;

import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Class: Settings.
 * 
 * Description: Accessors for static settings: key action maps. Each map is
 * loaded from controller.xml only once.
 */
public final class Settings {

	/**
	 * Null until the matching load method first runs, so reading a field directly before that
	 * gives null.
	 */
	public static SparseArray<ActionEvent.VirtualKey> mKeyActionMap = null;
	public static SparseArray<ActionEvent.VirtualKey> mAltKeyActionMap = null;
	public static SparseArray<ActionEvent.VirtualKey> mCharActionMap = null;
	public static SparseArray<ActionEvent.VirtualKey> mNumLockKeyActionMap = null;
	private static Map<String, String> controllers = null;
        
        public static SparseArray<ActionEvent.VirtualKey> loadKeyActionMap(){
            if (mKeyActionMap == null) {
                    mKeyActionMap = new SparseArray<ActionEvent.VirtualKey>();
                    parsersKeyMap(mKeyActionMap, "keyaction", "keycode");
            }
            return mKeyActionMap;
        }
        
        public static SparseArray<ActionEvent.VirtualKey> loadAltKeyActionMap(){
            if (mAltKeyActionMap == null) {
                    mAltKeyActionMap = new SparseArray<ActionEvent.VirtualKey>();
                    parsersKeyMap(mAltKeyActionMap, "altkeyaction", "keycode");
            }
            return mAltKeyActionMap;
        }
        
        /**
         * Keys here are characters widened to int, '#' as 35 and '*' as 42, rather than KeyEvent
         * key codes.
         */
        public static SparseArray<ActionEvent.VirtualKey> loadCharActionMap(){
            if (mCharActionMap == null) {
                    mCharActionMap = new SparseArray<ActionEvent.VirtualKey>();

                    mCharActionMap.put('#', ActionEvent.VirtualKey.SYMBOL_POUND);
                    mCharActionMap.put('*', ActionEvent.VirtualKey.SYMBOL_ASTERISK);
            }
            return mCharActionMap;
        }
        
        public static SparseArray<ActionEvent.VirtualKey> loadNumLockKeyActionMap(){
            if (mNumLockKeyActionMap == null) {
                    mNumLockKeyActionMap = new SparseArray<ActionEvent.VirtualKey>();
                    parsersKeyMap(mNumLockKeyActionMap, "numlockkeyaction", "keycode");
            }
            return mNumLockKeyActionMap;
        }
        
        /**
         * Finds every element named tag anywhere in the document. For each of its direct child
         * elements, it maps the key code named by the given attribute to the action parsed from
         * the child's untrimmed text, so a child with keycode="KEYCODE_ENTER" puts an entry at key
         * 66. A later entry with the same key code replaces an earlier one. A name that
         * keyCodeFromString does not recognise yields KEYCODE_UNKNOWN, so all such entries share
         * that one slot.
         */
        private static void parsersKeyMap(SparseArray<ActionEvent.VirtualKey> map, String tag, String attribute){
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new File("/system/etc/controller.xml"));
		NodeList nodelist = doc.getElementsByTagName(tag);
		int len = nodelist.getLength();
		for (int i = 0; i < len; i++) {
                    Node dev = nodelist.item(i);
		    for (Node child = dev.getFirstChild(); child !=null; child = child.getNextSibling()) {
		        // Skips text and comment nodes, such as the whitespace between elements.
		        if (child instanceof Element) {
			    Element e = (Element)child;
			    int keycode = KeyEvent.keyCodeFromString(e.getAttribute(attribute));
                            ActionEvent.VirtualKey keyaction = ActionEvent.VirtualKeyFormString(child.getTextContent());
                            Log.i("Settings", e.getAttribute(attribute) + ", " + child.getTextContent());
			    map.put(keycode, keyaction);
			}
		    }
		}
            } catch (ParserConfigurationException e) {
		e.printStackTrace();
            } catch (IOException e) {
		e.printStackTrace();
            } catch (SAXException e) {
		e.printStackTrace();
            }

        }
}
