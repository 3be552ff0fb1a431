// Stand-in for TACZ's GunIndexPOJO: a gun pack's index entry; the item type names the gun item that holds the gun.
package com.tacz.guns.resource.pojo;

public class GunIndexPOJO {
    private final String itemType;

    public GunIndexPOJO(String itemType) {
        this.itemType = itemType;
    }

    public String getItemType() {
        return itemType;
    }
}
