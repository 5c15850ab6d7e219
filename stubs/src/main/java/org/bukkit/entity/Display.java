// Stand-in for Bukkit's Display: a display entity's transformation and view settings (not rendered).
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

public class Display extends Entity {
    public static class Brightness {
        private final int blockLight, skyLight;

        public Brightness(int blockLight, int skyLight) { this.blockLight = blockLight; this.skyLight = skyLight; }

        public int getBlockLight() { return blockLight; }
        public int getSkyLight() { return skyLight; }
    }

    private Transformation transformation;
    private int teleportDuration;
    private float viewRange = 1F;
    private Brightness brightness;
    private Color glowColorOverride;

    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation value) { transformation = value; }
    public int getTeleportDuration() { return teleportDuration; }
    public void setTeleportDuration(int ticks) { teleportDuration = ticks; }
    public float getViewRange() { return viewRange; }
    public void setViewRange(float range) { viewRange = range; }
    public Brightness getBrightness() { return brightness; }
    public void setBrightness(Brightness value) { brightness = value; }
    public Color getGlowColorOverride() { return glowColorOverride; }
    public void setGlowColorOverride(Color color) { glowColorOverride = color; }
}
