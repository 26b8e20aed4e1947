// Stand-in for the GL helper library's full-frame quad renderer (com.android.grafika.gles.FullFrameRect): draws nothing.
package com.android.grafika.gles;

/**
 * Draws a texture over the whole frame. Here nothing is drawn.
 */
public class FullFrameRect {

    /**
     * The program is ignored here; grafika's FullFrameRect keeps it and draws with it.
     */
    public FullFrameRect(Texture2dProgram program) {
    }

    /**
     * @return 0: no texture is created
     */
    public int createTextureObject() {
        return 0;
    }

    public void drawFrame(int textureId, float[] texMatrix) {
    }

    public void release(boolean doEglCleanup) {
    }
}
