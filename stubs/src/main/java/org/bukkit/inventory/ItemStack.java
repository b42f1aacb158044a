// Stand-in for the Minecraft server API: a stack of one material; a stack in an inventory is its live slot.
package org.bukkit.inventory;

import org.bukkit.Material;

public class ItemStack {
    private final Material type;
    private int amount;
    PlayerInventory holder;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    /** On a stack in an inventory this changes the slot; 0 empties it. */
    public void setAmount(int amount) {
        this.amount = amount;
        if (holder != null) {
            holder.show(type + " now x" + amount);
        }
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount);
    }

    @Override
    public String toString() {
        return amount + " " + type;
    }
}
