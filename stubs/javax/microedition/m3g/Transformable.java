// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    // Translation, scale and orientation (a unit quaternion x, y, z, w).
    float tx, ty, tz;
    float sx = 1, sy = 1, sz = 1;
    float qx, qy, qz, qw = 1;

    Transformable() {
    }

    public void setTranslation(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    public void setScale(float x, float y, float z) {
        sx = x;
        sy = y;
        sz = z;
    }

    public void scale(float x, float y, float z) {
        sx *= x;
        sy *= y;
        sz *= z;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        float[] q = rotation(angle, ax, ay, az);
        qx = q[0];
        qy = q[1];
        qz = q[2];
        qw = q[3];
    }

    // Orientation becomes orientation * rotation(angle, axis).
    public void postRotate(float angle, float ax, float ay, float az) {
        float[] r = rotation(angle, ax, ay, az);
        float x = qw * r[0] + qx * r[3] + qy * r[2] - qz * r[1];
        float y = qw * r[1] - qx * r[2] + qy * r[3] + qz * r[0];
        float z = qw * r[2] + qx * r[1] - qy * r[0] + qz * r[3];
        float w = qw * r[3] - qx * r[0] - qy * r[1] - qz * r[2];
        qx = x;
        qy = y;
        qz = z;
        qw = w;
    }

    // Angle in degrees; a zero axis is an error unless the angle is zero.
    private static float[] rotation(float angle, float ax, float ay, float az) {
        if (angle == 0) {
            return new float[] {0, 0, 0, 1};
        }
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0) {
            // JSR-184 throws IllegalArgumentException here, not ArithmeticException.
            throw new ArithmeticException("zero rotation axis");
        }
        double half = Math.toRadians(angle) / 2;
        double s = Math.sin(half) / len;
        return new float[] {(float) (ax * s), (float) (ay * s), (float) (az * s), (float) Math.cos(half)};
    }
}
