// Stand-in for the GL helper library's texture shader program (com.android.grafika.gles.Texture2dProgram): compiles nothing.
package com.android.grafika.gles;

/**
 * A shader program for drawing textures.
 */
public class Texture2dProgram {

    /**
     * The kind of texture the program draws.
     */
    public enum ProgramType {
        /**
         * Only TEXTURE_EXT exists here; grafika's enum also has TEXTURE_2D and other types.
         */
        TEXTURE_EXT
    }

    public Texture2dProgram(ProgramType programType) {
    }
}
