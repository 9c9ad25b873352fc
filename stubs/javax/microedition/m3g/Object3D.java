// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {
    int userID;

    Object3D() {
    }

    public int getUserID() {
        return userID;
    }

    // A shallow copy, then each class fixes up what it must not share.
    public Object3D duplicate() {
        Object3D copy;
        try {
            copy = (Object3D) clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e.toString());
        }
        copy.duplicated();
        return copy;
    }

    void duplicated() {
    }
}
