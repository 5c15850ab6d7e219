// Stand-in for Bukkit's Transformation: a display entity's translation, rotations and scale (not rendered).
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transformation {
    /**
     * Arguments are dropped; Bukkit keeps them.
     */
    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) { }
}
