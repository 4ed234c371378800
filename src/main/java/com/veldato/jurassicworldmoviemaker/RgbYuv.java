/*
 * Converts an Android Bitmap of RGBA pixels into a YUV 4:2:0 byte layout on the GPU with OpenGL ES
 * 3.0: a full-size luma plane followed by one interleaved half-height chroma plane. The
 * constructor compiles two shader programs and builds two offscreen framebuffers, each backed by a
 * quarter-width RGBA texture, so that each output texel packs four bytes. convert uploads the
 * bitmap into a texture and draws a full-screen quad once per program. After each pass it reads
 * the target back into the caller's buffer, luma at offset 0 and chroma at offset width*height.
 * Every method issues GL calls and so needs a current GL context on the calling thread; close
 * deletes the GL objects, and after it convert does nothing.
 */
package com.veldato.jurassicworldmoviemaker;

import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class RgbYuv {

	/**
	 * Four floats per vertex (X, Y, U, V), so the stride below is 16 bytes.
	 */
	private static final int FLOAT_SIZE_BYTES = 4;
	private static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 4 * FLOAT_SIZE_BYTES;
	private final static int	NV12_NORMAL		= 0;
	private final static int	NV12_SWAPPED	= 1;
	private final static int	I420_NORMAL		= 2;
	private final static int	I420_SWAPPED	= 3;
	/**
	 * Offsets are counted in floats, not bytes, because they are applied as FloatBuffer positions:
	 * position 2 makes the attribute pointer start at the U of the first vertex.
	 */
	private final static int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
	private final static int TRIANGLE_VERTICES_DATA_UV_OFFSET = 2;
	
	public final static int NV12	= 0;
	public final static int	I420	= 1;

	/**
	 * Holds the uploaded source bitmap; both passes sample it on texture unit 0.
	 */
	int[] rgbTexture;
	private int mStride = 0;
	private int mSliceHeight = 0;
	/**
	 * Source size in pixels. Targets are width/4 texels wide by integer division, so for width
	 * 1282 they are 320 texels (1280 bytes) wide and the last two source columns produce no
	 * output.
	 */
	int width;
	int height;
	byte[] yuvarray;
	/**
	 * Set only by close; convert checks it and returns without any GL work once it is true.
	 */
	boolean closed;
	/**
	 * Allocated on the first convert with 4 bytes per pixel, enough for a 4-byte-per-pixel bitmap
	 * of width x height.
	 */
	private ByteBuffer rgbBuffer;
	private FloatBuffer	mTriangleVertices;
	/**
	 * This and the handle arrays below are indexed by pass, matching program: 0 for luma, 1 for
	 * chroma.
	 */
	int[] rgbTextureLocation;
	int[] incrementLocation;
	private int[]  maPositionHandle;
    private int[] maTextureHandle;
    /**
     * Six indices forming two triangles (0,1,2 and 0,2,3) that together cover the quad's four
     * vertices.
     */
    private ShortBuffer indicesBuffer;
		
	int[] frameBuffer;
	int[] renderTexture;
	/**
	 * Direct buffers that supply the initial contents of the render textures. They hold
	 * width*height and width*height/2 bytes, exactly the RGBA size of width/4 texels by height or
	 * height/2 rows; for 1280x720 that is 921600 and 460800 bytes.
	 */
	IntBuffer[] renderTextureBuffer;

	// shader programs: index 0 renders the Y plane, index 1 the interleaved VU plane
	int[] program;
		
	/**
	 * Must run with a GL context current, since it creates textures, programs and framebuffers
	 * immediately.
	 */
	public RgbYuv(int iwidth, int iheight) {		
		width = iwidth;
		height = iheight;

		rgbTexture = new int[1];
		// Clears any error left by earlier GL calls so that the later checkGlError calls report
		// only errors raised here.
		GLES30.glGetError();
		GLES30.glGenTextures(1, rgbTexture, 0);
		rgbBuffer = null;

		// The vertex shader flips the V coordinate. The quad corner at the bottom of the viewport
		// (window row 0) therefore samples texture row 0, which holds the first bitmap row, and so
		// glReadPixels returns the top image row first.
		String vertexShader = 
        	"attribute vec4 a_position;                         \n" + 
        	"attribute vec2 a_texCoord;                         \n" + 
        	"varying vec2 v_texCoord;                           \n" + 
        	"void main(){                                       \n" + 
        	"   gl_Position = a_position;                       \n" + 
        	"   v_texCoord = vec2(a_texCoord[0], 1.0 - a_texCoord[1]);                        \n" + 
        	"}                                                  \n";  
        
		// Each luma fragment converts four horizontally adjacent source pixels with the BT.601
		// limited-range weights and writes one value per RGBA channel. For white (1,1,1) the sum
		// is 0.859 + 0.0625 = 0.9215, stored as byte 235.
		String fragmentShader_nv12_y = 
        	"#ifdef GL_ES                                       \n" + 
        	"precision highp float;                             \n" + 
        	"#endif                                             \n" + 
        	"varying vec2 v_texCoord;                           \n" + 
        	"uniform sampler2D rgb_texture;                       \n" +
        	"uniform float increment;                       \n" +
        	"void main (void){                                  \n" + 
        	"\tvec2 co = v_texCoord;\t\t\t\t\t\t\t\n" + 
        	"\tco.x -= 1.5 * increment;\n" +
        	"   vec4 color = texture2D(rgb_texture, co);         \n" +
        	"   float y0 = (0.257 * color.r) + (0.504 * color.g) + (0.098 * color.b) + 0.0625;\n" +
        	"\tco.x += increment;\t\t\t\t\t\t\t\t\n" +
        	"   color = texture2D(rgb_texture, co);         \n" +
        	"   float y1 = (0.257 * color.r) + (0.504 * color.g) + (0.098 * color.b) + 0.0625;\n" +
        	"\tco.x += increment;\t\t\t\t\t\t\t\t\n" +
        	"   color = texture2D(rgb_texture, co);         \n" +
        	"   float y2 = (0.257 * color.r) + (0.504 * color.g) + (0.098 * color.b) + 0.0625;\n" +
        	"\tco.x += increment;\t\t\t\t\t\t\t\t\n" +
        	"   color = texture2D(rgb_texture, co);         \n" +
        	"   float y3 = (0.257 * color.r) + (0.504 * color.g) + (0.098 * color.b) + 0.0625;\n" +
        	"   gl_FragColor = vec4(y0, y1, y2, y3);\n" + 
        	"}                                                  \n";  

		// Each chroma fragment takes two samples spaced two source pixels apart and writes two
		// value pairs. The render target has half the rows, and with linear filtering each sample
		// lands between two columns and two rows, so it averages a 2x2 pixel block. For white both
		// formulas give 0.0 + 0.5, stored as byte 128.
		String fragmentShader_nv12_uv = 
        	"#ifdef GL_ES                                       \n" + 
        	"precision highp float;                             \n" + 
        	"#endif                                             \n" + 
        	"varying vec2 v_texCoord;                           \n" + 
        	"uniform sampler2D rgb_texture;                      \n" +
        	"uniform float increment;                       \n" +
        	"void main (void){                                  \n" + 
        	"\tvec2 co = vec2(v_texCoord.x - 0.5 * increment, v_texCoord.y);\n" +
        	"   vec4 color = texture2D(rgb_texture, co);         \n" +
        	"\tfloat u0 = 0.439*color.r - 0.368*color.g - 0.071*color.b + 0.5;\n" +
        	"\tfloat v0 = -0.148*color.r - 0.291*color.g + 0.439*color.b + 0.5;\n" +
        	"   color = texture2D(rgb_texture, vec2(co.x + increment, co.y));   \n" +
        	"\tfloat u1 = 0.439*color.r - 0.368*color.g - 0.071*color.b + 0.5;\n" +
        	"\tfloat v1 = -0.148*color.r - 0.291*color.g + 0.439*color.b + 0.5;\n" +
        	"   gl_FragColor = vec4(v0, u0, v1, u1);\n" +
        	"}                                                  \n";  

        program = new int[2];
        rgbTextureLocation = new int[2];
        incrementLocation = new int[2];
        maPositionHandle = new int[2];
        maTextureHandle = new int[2];
        int pindex = 0;
        // If createProgram returns 0, the attribute lookups below find nothing (location -1), and
        // checkLocation throws instead of letting a failed program be used.
        program[pindex] = createProgram(vertexShader, fragmentShader_nv12_y);
        rgbTextureLocation[pindex] = GLES30.glGetUniformLocation(program[pindex], "rgb_texture");      
        incrementLocation[pindex] = GLES30.glGetUniformLocation(program[pindex], "increment");
        maPositionHandle[pindex] = GLES30.glGetAttribLocation(program[pindex], "a_position");
        checkLocation(maPositionHandle[pindex], "a_position");
        maTextureHandle[pindex] = GLES30.glGetAttribLocation(program[pindex], "a_texCoord");
        checkLocation(maTextureHandle[pindex], "a_texCoord");

        pindex = 1;
        program[pindex] = createProgram(vertexShader, fragmentShader_nv12_uv);
        rgbTextureLocation[pindex] = GLES30.glGetUniformLocation(program[pindex], "rgb_texture");      
        incrementLocation[pindex] = GLES30.glGetUniformLocation(program[pindex], "increment");
        maPositionHandle[pindex] = GLES30.glGetAttribLocation(program[pindex], "a_position");
        checkLocation(maPositionHandle[pindex], "a_position");
        maTextureHandle[pindex] = GLES30.glGetAttribLocation(program[pindex], "a_texCoord");
        checkLocation(maTextureHandle[pindex], "a_texCoord");
        
	    short indices[] = {
 		        0, 1, 2,
 		        0, 2, 3
 		    };
 		    // Two bytes per short. Native byte order is needed so GL reads the index values as
 		    // written.
 		    ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
 		    ibb.order(ByteOrder.nativeOrder());
 		    indicesBuffer = ibb.asShortBuffer();
 		    indicesBuffer.put(indices);
 		    indicesBuffer.position(0);
 		    
 		    // create frame and render buffer
 		    frameBuffer = new int[2];
 		    renderTexture = new int[2];
 		    renderTextureBuffer = new IntBuffer[2];
 		    // Throws here if any error from shader setup is still pending, before the framebuffers
 		    // are built.
 		    checkGlError("create render buffers program");
 		    GLES30.glGenFramebuffers(1, frameBuffer, 0);
 		    GLES30.glGenTextures(1, renderTexture, 0);
 		    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, renderTexture[0]);
 		    renderTextureBuffer[0] = ByteBuffer.allocateDirect(width*height).order(ByteOrder.nativeOrder()).asIntBuffer();
 		    // Storage is width/4 by height RGBA texels. Each texel holds four luma bytes, so one
 		    // texture row equals one full luma row of width bytes.
 		    GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, width/4, height, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, renderTextureBuffer[0]);
         	checkGlError("glTexImage2D Y texture");
 		    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
 		    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
 		    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
 		    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
 		    GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffer[0]);
 		    GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, renderTexture[0], 0);
 		    int status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
 		    // An incomplete framebuffer is only logged; construction continues and later draws
 		    // into it fail at the next checkGlError.
 		    if (status != GLES30.GL_FRAMEBUFFER_COMPLETE) {
 		        Log.i("info", "Y frame buffer not complete!!!!!");
 		    }
 		    // setup for uv part
 		    GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
 		    // Offset 1 stores the new name in frameBuffer[1], leaving the luma framebuffer at
 		    // index 0 untouched.
 		    GLES30.glGenFramebuffers(1, frameBuffer, 1);
 		    GLES30.glGenTextures(1, renderTexture, 1);
 		    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, renderTexture[1]);
 		    renderTextureBuffer[1] = ByteBuffer.allocateDirect(width*height/2).order(ByteOrder.nativeOrder()).asIntBuffer();
 		    GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, width/4, height/2, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, renderTextureBuffer[1]);
 		    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
 		    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
 		    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
 		    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
 		    GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffer[1]);
 		    GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, renderTexture[1], 0);
 		    status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
 		    if (status != GLES30.GL_FRAMEBUFFER_COMPLETE) {
 		        Log.i("info", "uv frame buffer not complete!!!!!");
 		    }
 		    GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
	}
	
	/**
	 * rgbData must be width x height with 4 bytes per pixel, and yuvOutput must hold
	 * width*height*3/2 bytes (1382400 for 1280x720). The method leaves yuvOutput's position where
	 * the second glReadPixels call puts it.
	 */
	public void convert(Bitmap rgbData, ByteBuffer yuvOutput) {
		if (!closed) {
			GLES30.glGetError();
			// reallocate buffers to fit this image
	        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, renderTexture[0]);
        	renderTextureBuffer[0].position(0);
	        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, width/4, height, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, renderTextureBuffer[0]);
	        checkGlError("glTexImage2D Y texture");
	        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
	        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
	        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
	        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
	        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffer[0]);
	        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, renderTexture[0], 0);
	        int status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
	        if (status != GLES30.GL_FRAMEBUFFER_COMPLETE) {
	            Log.i("info", "Y frame buffer not complete!!!!!");
	        }
	        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);

		    // Same steps for the chroma target, at width/4 by height/2.
		    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, renderTexture[1]);
        	renderTextureBuffer[1].position(0);
	        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, width/4, height/2, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, renderTextureBuffer[1]);
	        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
	        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
	        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
	        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
	        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffer[1]);
	        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, renderTexture[1], 0);
	        status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
	        if (status != GLES30.GL_FRAMEBUFFER_COMPLETE) {
	            Log.i("info", "uv frame buffer not complete!!!!!");
	        }
	        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);

	        // triangles are constant, so allocate these once only
	        if (rgbBuffer == null) {
				rgbBuffer = ByteBuffer.allocateDirect(width * height * 4);
				rgbBuffer.order(ByteOrder.nativeOrder());
				float mTriangleVerticesData[] = {
			            // X, Y, U, V
			            -1.0f, 1.0f,  0.f, 0.f,
			            -1.0f, -1.0f, 0.f, 1.f,
			             1.0f,  -1.0f, 1.f, 1.f,
			             1.0f,  1.0f, 1.f, 0.f,
				};
				mTriangleVertices = ByteBuffer.allocateDirect(mTriangleVerticesData.length * FLOAT_SIZE_BYTES)
	            .order(ByteOrder.nativeOrder()).asFloatBuffer();
		        mTriangleVertices.put(mTriangleVerticesData).position(0);
	        }
	        
			rgbBuffer.position(0);
			// The texture upload reads these bytes as 4-byte RGBA. An ARGB_8888 bitmap copies out
			// in R,G,B,A byte order and fits. rgbBuffer is sized for this bitmap, and
			// copyPixelsToBuffer throws if the bitmap needs more bytes.
			rgbData.copyPixelsToBuffer(rgbBuffer);
			
        	checkGlError("start of convert");
	        
		    // move rgb image into a normal texture
	        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
		    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, rgbTexture[0]);
		    checkGlError("rgb teximage2d");
		    rgbBuffer.position(0);
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, width, height, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, rgbBuffer);
            checkGlError("texture parameters");
            // Linear filtering is what makes the chroma samples, which fall between pixel centres,
            // average their neighbours. Clamping keeps samples near the left and right edges from
            // wrapping to the other side.
            GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
            GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
            GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
            GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);

	    	// use the shader to convert the texture into YUV
            for (int pindex = 0; pindex < 2; pindex++) {
                checkGlError("before use program "+pindex);
            	// Binding the framebuffer also makes it the source for the glReadPixels call at
            	// the end of this pass.
            	GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffer[pindex]);
            	GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, renderTexture[pindex], 0);
            	// The viewport must equal the target texture size, so that each fragment maps to
            	// exactly one output texel.
            	if (pindex == 0)
            		GLES30.glViewport(0, 0, width / 4, height);
            	else
                	GLES30.glViewport(0, 0, width / 4, height / 2);

                GLES30.glUseProgram(program[pindex]);
                checkGlError("after use program");
                GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, rgbTexture[0]);
                // Points the sampler at texture unit 0, where the source texture was just bound.
                GLES30.glUniform1i(rgbTextureLocation[pindex], 0);
                // Increment is in texture coordinates, where 1/width is one source pixel. For
                // width 1280, the Y pass steps 0.00078125 and the chroma pass steps twice that.
                // Each output texel's centre lies at source x 4i+2, so the shaders step back to
                // the centre of pixel 4i (Y) or between pixels 4i and 4i+1 (chroma).
                float increment = 1.0f / width;
                if (pindex > 0)
                	increment = 2.0f / width;
                GLES30.glUniform1f(incrementLocation[pindex], increment);
                
                // Both attributes read the same interleaved buffer with a 16-byte stride. Only the
                // start position differs: X,Y for position and U,V for texture coordinates.
                mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
                GLES30.glVertexAttribPointer(maPositionHandle[pindex], 2, GLES30.GL_FLOAT, false,
                            TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
                checkGlError("glVertexAttribPointer maPosition "+pindex);
                GLES30.glEnableVertexAttribArray(maPositionHandle[pindex]);
                checkGlError("glEnableVertexAttribArray maPositionHandle");

                                        // Pass in the texture coordinate information
                mTriangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
                GLES30.glVertexAttribPointer(maTextureHandle[pindex], 2, GLES30.GL_FLOAT, false,
                            TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
                checkGlError("glVertexAttribPointer maTextureHandle");
                GLES30.glEnableVertexAttribArray(maTextureHandle[pindex]);
                checkGlError("glEnableVertexAttribArray maTextureHandle");

                indicesBuffer.position(0);
                // run our conversion
                GLES30.glDrawElements(GLES30.GL_TRIANGLES, 6, GLES30.GL_UNSIGNED_SHORT, indicesBuffer);
                checkGlError("glDrawElements");
                GLES30.glUseProgram(0);
           	
	        	// read out the data
            	if (pindex == 0) {
            		// Reads width/4 x height texels (width*height bytes) into the start of the
            		// buffer, bottom window row first. Thanks to the shader flip, that row holds
            		// the top image row.
            		yuvOutput.position(0);
            		GLES30.glReadPixels(0, 0, width / 4, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, yuvOutput);
            	} else {
            		// Chroma follows directly after the luma plane. For 1280x720 it starts at byte
            		// 921600 and fills 320*360*4 = 460800 bytes, ending at 1382400.
            		yuvOutput.position(width*height);
            		GLES30.glReadPixels(0, 0, width / 4, height / 2, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, yuvOutput);
            	}
   		    	
   		    	// Restores the default framebuffer so that callers' later drawing goes to their
   		    	// own surface.
   		    	GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
            }
		}
	}
	  
	/**
	 * Returns the compiled shader name, or 0 after logging the compile log and deleting the
	 * shader, so callers test against 0.
	 */
	private int loadShader(int shaderType, String source) {
	    int shader = GLES30.glCreateShader(shaderType);
	    checkGlError("glCreateShader type=" + shaderType);
	    GLES30.glShaderSource(shader, source);
	    GLES30.glCompileShader(shader);
	    int[] compiled = new int[1];
	    GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0);
	    if (compiled[0] == 0) {
	        Log.e("info", "Could not compile shader " + shaderType + ":");
	        Log.e("info", " " + GLES30.glGetShaderInfoLog(shader));
	        GLES30.glDeleteShader(shader);
	        shader = 0;
	    }
	    return shader;
	}

	/**
	 * Returns a linked program name, or 0 if either shader fails to compile or the link fails. A
	 * vertex shader that compiled is deleted if the fragment shader then fails.
	 */
	private int createProgram(String vertexSource, String fragmentSource) {
	    int vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, vertexSource);
	    if (vertexShader == 0) {
	        return 0;
	    }
	    int pixelShader = loadShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource);
	    if (pixelShader == 0) {
	        GLES30.glDeleteShader(vertexShader);
	        return 0;
	    }

	    int program = GLES30.glCreateProgram();
	    // A zero name from glCreateProgram is only logged, and the attach calls below then raise a
	    // GL error that checkGlError turns into an exception.
	    if (program == 0) {
	        Log.e("info", "Could not create program");
	    }
	    GLES30.glAttachShader(program, vertexShader);
	    checkGlError("glAttachShader");
	    GLES30.glAttachShader(program, pixelShader);
	    checkGlError("glAttachShader");
	    GLES30.glLinkProgram(program);
	    // the shaders go once the program that holds them is deleted
	    GLES30.glDeleteShader(vertexShader);
	    GLES30.glDeleteShader(pixelShader);
	    int[] linkStatus = new int[1];
	    GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkStatus, 0);
	    // On link failure the program is deleted and 0 returned. The constructor's attribute
	    // lookups then fail and throw.
	    if (linkStatus[0] != GLES30.GL_TRUE) {
	        Log.e("info", "Could not link program: ");
	        Log.e("info", GLES30.glGetProgramInfoLog(program));
	        GLES30.glDeleteProgram(program);
	        program = 0;
	    }
	    return program;
	}
	
    /**
     * glGetError returns and clears one error flag, so a single call reports at most one pending
     * error. Any error is logged and then thrown as a RuntimeException carrying the label.
     */
    public void checkGlError(String op) {
        int error = GLES30.glGetError();
        if (error != GLES30.GL_NO_ERROR) {
            Log.e("info", op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    /**
     * GL reports a missing attribute as -1, so any negative location throws.
     */
    public static void checkLocation(int location, String label) {
        if (location < 0) {
            throw new RuntimeException("Unable to locate '" + label + "' in program");
        }
    }

    
    /**
     * A second call does nothing because closed is checked first. Must run on a thread with the
     * same GL context current, since it deletes GL objects.
     */
    public void close() {
    	if (!closed) {
		    rgbBuffer = null;
	    
		    // clear texture buffers that we create ourselves
		    GLES30.glDeleteTextures(1, rgbTexture, 0);
		    // Deletes both render textures at once, because the array length is 2.
		    GLES30.glDeleteTextures(renderTexture.length, renderTexture, 0);
		    rgbTexture = null;
		    renderTexture = null;
		    GLES30.glDeleteFramebuffers(frameBuffer.length, frameBuffer, 0);
		    
		    // clear the shaders
		    for (int index = 0; index < program.length; index++) {
			    // Skips programs that failed to build and were stored as 0.
			    if (program[index] != 0)
			    	GLES30.glDeleteProgram(program[index]);
		    }
		    mTriangleVertices = null;
		    indicesBuffer = null;
		    renderTextureBuffer = null;
		    
		    yuvarray = null;
		    // From here on convert returns immediately, so the nulled buffers and arrays are never
		    // used again.
		    closed = true;
    	}
  }
}
