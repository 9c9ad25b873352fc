// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

// Only the single-submesh form is used, so there is one index buffer and one appearance.
// A duplicate shares the vertex buffer, index buffer and appearance.
public class Mesh extends Node {
    VertexBuffer vertices;
    IndexBuffer submesh;
    Appearance appearance;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
        this.submesh = submesh;
        this.appearance = appearance;
    }

    /**
     * Ignores index; JSR-184 throws for any but 0.
     */
    public void setAppearance(int index, Appearance appearance) {
        this.appearance = appearance;
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }
}
