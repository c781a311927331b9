/*
 * Reports purchase success as custom dimension 69, empty until setPurchaseSuccess is called.
 */
package com.symerex.GA.InfoBlocks;

public final class PurchaseInfo extends InfoBlockBase {
    public PurchaseInfo() {
        setPurchaseSuccess("");
    }

    public final void setPurchaseSuccess(String purchaseSuccess) {
        addDimension(69, purchaseSuccess);
    }
}
