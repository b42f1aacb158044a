// Stand-in for the Minecraft server API: 41 slots, 0-8 the hotbar, 0-35 storage, slot 0 held in the main hand.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;

public class PlayerInventory {
    private static final int STORAGE = 36;
    /**
     * Every material stacks to 64 in this stub, unlike Bukkit, where the limit depends on the
     * material, such as 16 or 1.
     */
    private static final int MAX_STACK = 64;
    private final String owner;
    private final ItemStack[] slots = new ItemStack[41];

    public PlayerInventory(String owner) {
        this.owner = owner;
    }

    public synchronized int firstEmpty() {
        for (int i = 0; i < STORAGE; i++) {
            if (getItem(i) == null) {
                return i;
            }
        }
        return -1;
    }

    /** Tops up stacks of the same material, then fills empty slots; answers what did not fit. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            Material type = items[n].getType();
            int amount = items[n].getAmount();
            for (int i = 0; i < STORAGE && amount > 0; i++) {
                ItemStack slot = getItem(i);
                if (slot != null && slot.getType() == type && slot.getAmount() < MAX_STACK) {
                    int moved = Math.min(MAX_STACK - slot.getAmount(), amount);
                    slot.setAmount(slot.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int i = 0; i < STORAGE && amount > 0; i++) {
                if (getItem(i) == null) {
                    int moved = Math.min(MAX_STACK, amount);
                    slots[i] = hold(new ItemStack(type, moved));
                    amount -= moved;
                }
            }
            show("given " + items[n] + (amount > 0 ? ", " + amount + " did not fit" : ""));
            if (amount > 0) {
                left.put(n, new ItemStack(type, amount));
            }
        }
        return left;
    }

    /** The live stacks, null for an empty slot. */
    public synchronized ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    public synchronized ItemStack getItem(int index) {
        ItemStack stack = slots[index];
        return stack == null || stack.getAmount() <= 0 || stack.getType() == Material.AIR ? null : stack;
    }

    public synchronized void setItem(int index, ItemStack item) {
        ItemStack before = getItem(index);
        slots[index] = item == null ? null : hold(item.clone());
        ItemStack after = getItem(index);
        if (before != null || after != null) {
            show("slot " + index + " set to " + (after == null ? "nothing" : after));
        }
    }

    public synchronized ItemStack getItemInMainHand() {
        // Slot 0 is always the main hand here, unlike Bukkit, which uses whichever hotbar slot the
        // player holds.
        ItemStack stack = getItem(0);
        return stack == null ? new ItemStack(Material.AIR) : stack;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }

    private ItemStack hold(ItemStack stack) {
        stack.holder = this;
        return stack;
    }

    void show(String what) {
        Bukkit.getServer().show("[" + owner + "'s inventory] " + what);
    }
}
