// Stand-in for Bukkit's Display: a display entity; it is not rendered, so its view settings are not kept.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

public class Display extends Entity {
    public record Brightness(int blockLight, int skyLight) { }

    public void setTransformation(Transformation value) { }
    public void setTeleportDuration(int ticks) { }
    public void setViewRange(float range) { }
    public void setBrightness(Brightness value) { }
    public void setGlowColorOverride(Color color) { }
}
