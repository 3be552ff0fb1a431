// Stand-in for Minecraft's FoodData.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturation = 5.0F;

    public void m_38705_(int value) {
        foodLevel = value;
    }

    public int m_38702_() {
        return foodLevel;
    }

    public void m_38717_(float value) {
        saturation = value;
    }
}
