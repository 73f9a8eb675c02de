/*
 * Turns camera frames from an external OES texture into an on-screen image, a recording preview
 * and histogram data, using OpenGL ES 3.x programs built from GLSL source generated at run time.
 * Each frame goes through two passes. A render variant chosen from mode and PanelController
 * switches (denoise, log curve, colour extras) draws into textures[1] through framebuffers[0]. A
 * copy or overlay variant (LUT, focus peaking, zebra) then draws textures[1] to the screen or into
 * textures[2]. Shared uniform buffers hold the log, extras and LUT tables and are uploaded only
 * when PanelController marks them changed. captureFrame draws a 192×108 copy, reads it back
 * through two alternating pixel-pack buffers and posts a HistogramTask to a background
 * HandlerThread. Every GL call needs a current context, and createTexturesAndBuffers must run
 * after the constructor and before any draw.
 */
package app.buffer;

import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import static android.opengl.GLES30.*;

/**
 * Класс основного рендеринга
 */

public class ImageRenderer {
    /**
     * A quad covering all of clip space, two floats per vertex. INDEX_ORDER 0,1,2,3 drawn as a
     * triangle strip makes the triangles (0,1,2) and (2,1,3), which fill the whole viewport
     * because mvpMatrix is identity.
     */
    public static final float[] VERTEX_COORDS = new float[] {
            -1.0f, -1.0f,   // 0 bottom left
            1.0f, -1.0f,   // 1 bottom right
            -1.0f,  1.0f,   // 2 top left
            1.0f,  1.0f,   // 3 top right
    };
    /**
     * Compared with the positions, v is inverted: the bottom vertices get v = 1 and the top ones v
     * = 0. Through texCoordBuffer it feeds the render pass that samples the external texture.
     */
    public static final float[] TEX_COORDS_A = new float[] {
            0.0f, 1.0f,     // 0 bottom left
            1.0f, 1.0f,     // 1 bottom right
            0.0f, 0.0f,     // 2 top left
            1.0f, 0.0f      // 3 top right
    };
    /**
     * Texture coordinates that follow the positions directly (bottom-left → 0,0). Through
     * texCoordBufferAlt they are used for the basic copy to the screen and for the capture passes.
     */
    public static final float[] TEX_COORDS_B = new float[] {
            0.0f, 0.0f,     // 0 bottom left
            1.0f, 0.0f,     // 1 bottom right
            0.0f, 1.0f,     // 2 top left
            1.0f, 1.0f      // 3 top right
    };
    /**
     * The axes are swapped: screen x runs along texture v (left 0, right 1) and screen y along
     * texture u (bottom 1, top 0). This is the flipTexCoordBuffer content when flipVertical is
     * false.
     */
    public static final float[] TEX_COORDS_C = new float[] {
            1.0f, 0.0f,     // 0 bottom left
            1.0f, 1.0f,     // 1 bottom right
            0.0f, 0.0f,     // 2 top left
            0.0f, 1.0f      // 3 top right
    };
    /**
     * The same axis swap as TEX_COORDS_C, but with u reversed so that the bottom gets u = 0 and
     * the top u = 1. The constructor and setFlip load it into flipTexCoordBuffer when flipVertical
     * is true.
     */
    public static final float[] TEX_COORDS_D = new float[] {
            0.0f, 0.0f,     // 0 bottom left
            0.0f, 1.0f,     // 1 bottom right
            1.0f, 0.0f,     // 2 top left
            1.0f, 1.0f      // 3 top right
    };
    /**
     * Holds the last flip choice; the actual effect lives in the contents of flipTexCoordBuffer,
     * which the constructor and setFlip rewrite together with this field.
     */
    public boolean flipVertical = false;
    /**
     * Four indices for GL_TRIANGLE_STRIP, passed as a client-side ShortBuffer to every
     * glDrawElements call here.
     */
    public static final short[] INDEX_ORDER = new short[] {0, 1, 2, 3 };
    /**
     * These buffers are static, so every ImageRenderer instance reads the same vertex and
     * coordinate data.
     */
    public static final FloatBuffer vertexBuffer = DisplayUtil.toFloatBuffer(VERTEX_COORDS);
    public static final FloatBuffer texCoordBuffer = DisplayUtil.toFloatBuffer(TEX_COORDS_A);
    public static final FloatBuffer texCoordBufferAlt = DisplayUtil.toFloatBuffer(TEX_COORDS_B);
    /**
     * It is filled with TEX_COORDS_C here, but the constructor and setFlip overwrite it. Because
     * it is static, the latest flip setting from any instance applies to all instances.
     */
    public static final FloatBuffer flipTexCoordBuffer = DisplayUtil.toFloatBuffer(TEX_COORDS_C);
    public static final ShortBuffer indexBuffer = DisplayUtil.toShortBuffer(INDEX_ORDER);

    /**
     * The green component passed to glClearColor, giving opaque green (0, 1, 0, 1) in every
     * cleared area not covered by the draw that follows.
     */
    public static final float clearGreen = 1f;

    /**
     * The handle of the render variant currently selected by bindMainProgram. The four render*
     * locations below are copied from locations for this same program and must be refreshed
     * together with it.
     */
    public int renderProgram;
    public int renderMvpLocation;
    public int renderTexMatrixLocation;
    public int renderPositionLocation;
    public int renderTexCoordLocation;
    /**
     * The sampler2D copy program from createBasicPrograms, which draws textures[1] or textures[2]
     * to the screen. Its four locations are set once, in that method.
     */
    public int basicProgram;
    public int basicMvpLocation;
    public int basicTexMatrixLocation;
    public int basicPositionLocation;
    public int basicTexCoordLocation;
    /**
     * These fields are variant handles filled by createPrograms and set to -1 by releasePrograms.
     * The selectors return one of them, and the render variant is named after the flags it is
     * built with.
     */
    public int imageRenderProgram;
    public int denoiseRenderProgram;
    public int plainRenderProgram;
    public int logRenderProgram;
    public int denoiseLogRenderProgram;
    public int denoiseImageRenderProgram;
    public int logImageRenderProgram;
    public int renderAllProgram;
    /**
     * The preview or overlay variant that bindPreviewProgram or bindOverlayProgram selected last.
     * The preview* locations and previewLutBlockIndex always describe this program.
     */
    public int previewProgram;
    public int previewAllProgram;
    public int previewPlainProgram;
    public int previewLutProgram;
    public int previewFocusProgram;
    public int previewZebraProgram;
    public int previewLutFocusProgram;
    public int previewLutZebraProgram;
    public int previewFocusZebraProgram;
    /**
     * These are locations for extBasicProgram, set in createExternalPrograms.
     */
    public int extMvpLocation;
    public int extTexMatrixLocation;
    public int extPositionLocation;
    public int extTexCoordLocation;
    public int extBasicProgram;
    public int previewMvpLocation;
    public int previewTexMatrixLocation;
    public int previewPositionLocation;
    public int previewTexCoordLocation;
    /**
     * This is 0 when the selected preview variant was built without a LUT, because
     * createPreviewProgram stores 0 in that case.
     */
    public int previewLutBlockIndex;
    /**
     * These are the block indices of renderProgram as copied by bindMainProgram. A variant built
     * without the matching block has 0 stored here.
     */
    public int floatBlockIndex;
    public int intBlockIndex;
    public int logBlockIndex;
    // Блоки для передачи как можно большего количества uniform объектов в шейдер единовременно
    public int BINDING_LOG = 2;
    /**
     * This is the routing that createPrograms and createTexturesAndBuffers set up. BINDING_LOG
     * carries logBlock (log points, uniformBuffers[0]). BINDING_FLOAT carries floatBlock
     * (uniformBuffers[1]). BINDING_INT carries intBlock (uniformBuffers[2]). BINDING_LUT carries
     * the preview lutBlock (uniformBuffers[3]).
     */
    public int BINDING_FLOAT = 3;
    /**
     * These binding points are shared by the whole GL context. glBindBufferBase attaches one
     * uniform buffer to each point, and every program maps its block to the same number, so the
     * four values must stay distinct.
     */
    public int BINDING_INT = 4;
    public int BINDING_LUT = 5;
    /**
     * Per-program store of attribute and uniform locations and block indices. It is filled as each
     * variant is built and read back by the bind* methods using the program handle.
     */
    public SpectrumData locations = new SpectrumData();
    /**
     * The constructor sets this to identity. The quad is already in clip space, so the vertex
     * shader passes positions through unchanged.
     */
    public float[] mvpMatrix = new float[16];
    // По 4 единицы, т.к. переключаемся между 4 текстурами здсь и в шейдерах
    // 0 - внешняя текстура (samplerExternalOES)
    // 1 для основной отрисовки и фреймбуфер
    public final int[] textures = new int[]{0, 1, 2, 3};
    /**
     * These are placeholder values until createTexturesAndBuffers. framebuffers[0] renders into
     * textures[1], [1] into textures[2], and [2] into textures[3].
     */
    public final int[] framebuffers = new int[]{0, 1, 2};
    // Пиксельные буфера gpu-to-cpu для гистограммы
    public final int[] pixelBuffers = new int[]{0, 1};
    // и дополнительные, по размеру secondarySize
    public final int[] previewPixelBuffers = new int[]{0, 1};
    // и для эффектов в шейдерах
    public final int[] uniformBuffers = new int[]{0, 1, 2, 3};
    /**
     * selectMainProgram only tests whether this is greater than 0, to choose a denoise variant.
     * Which denoise kernel runs is decided by PanelController.noiseReductionType through the mNR
     * uniform.
     */
    public int mode = 0;
    /**
     * The background thread and its handler on which HistogramTask runs. Both are null while
     * stopped, and captureFrame does nothing while handler is null.
     */
    public HandlerThread renderThread;
    public Handler handler;
    /**
     * The two indices start at 0 and 1 and are toggled together, so they always differ. Trace: on
     * the first capture the frame is read into buffer 0 and the indices swap; on the second the
     * frame is read into buffer 1 and buffer 0 is mapped; on the third the frame is read into 0
     * and buffer 1 is mapped.
     */
    public int readIndex = 0;
    public int writeIndex = 1;
    /**
     * On the first capture no buffer holds finished data yet, so that call only starts the read
     * and swaps the indices.
     */
    public boolean firstFrame = true;
    /**
     * Histogram data is mapped and posted only while this is true. stopRenderThread clears it.
     */
    public boolean callbackEnabled = false;
    /**
     * This size is used for textures[3], for the capture viewport and for each pixelBuffers entry:
     * 192 × 108 × 4 = 82,944 bytes.
     */
    public Size previewSize = new Size(192, 108);
    /**
     * Gives the initial textures[1] size and the viewport used by drawFrame. renderFrame uses the
     * width and height passed to it instead.
     */
    public Size renderSize;
    /**
     * When this is not null, it sizes the two previewPixelBuffers at width × height × 4 bytes
     * each.
     */
    public Size secondarySize;
    /**
     * This is passed as uTexMatrix in every pass, so texture coordinates reach the fragment shader
     * unchanged.
     */
    public float[]identityMatrix = new float[]{
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1
    };
    /**
     * The size renderFrame last allocated textures[1] at, and renderRecordPreview textures[2] at.
     * The initial 0 × 0 forces allocation on the first call.
     */
    public int lastWidth = 0;
    public int lastHeight = 0;
    public int lastRecordWidth = 0;
    public int lastRecordHeight = 0;
    /**
     * A weak reference, so the renderer does not keep the view alive. Each HistogramTask receives
     * this same reference.
     */
    public final WeakReference<VisualizerView> listenerRef;

    /**
     *
     * @param renderSize - разрешение рендера
     * @param secondarySize - размер для дополнительных пиксельных буферов
     * @param listenerRef - ссылка на слушателя (вьюшку)
     * @param flip - надо ли переворачивать изображение
     * @param disableCallback - не используется
     */
    public ImageRenderer(Size renderSize, Size secondarySize, WeakReference<VisualizerView> listenerRef, boolean flip, boolean disableCallback) {
        // The constructor runs GL calls, so it must be called on a thread with a current ES 3.1
        // context, because every shader source declares version 310 es.
        flipVertical = flip;
        // clear() resets position to 0 and limit to capacity so that all eight floats can be
        // written. put() leaves position at 8, so the rewind below lets GL read from the first
        // vertex.
        flipTexCoordBuffer.clear();
        FloatBuffer flippedCoords = flipVertical ? flipTexCoordBuffer.put(TEX_COORDS_D) : flipTexCoordBuffer.put(TEX_COORDS_C);
        flippedCoords.position(0);
        this.renderSize = renderSize;
        this.secondarySize = secondarySize;
        this.listenerRef = listenerRef;

        // The basic and external programs come first. createPrograms must finish before
        // bindMainProgram, which looks up the locations of the variant handles it stores.
        createBasicPrograms();
        createExternalPrograms();
        createPrograms();
        // Identity MVP, because the quad coordinates are already in clip space.
        Matrix.setIdentityM(mvpMatrix, 0);

        // включаю изначально
        startRenderThread();
        // Selects the first render variant from the current PanelController state. The preview
        // variant is only chosen later, by bindOverlayProgram or bindPreviewProgram.
        bindMainProgram();
    }

    /**
     * Compiles both stages and links them. It returns 0 if either compile or the link fails, and
     * the GL info log is not read.
     */
    public static int createProgram(String vertexSrc, String fragmentSrc) {
        int vertexShader = compileShader(GLES30.GL_VERTEX_SHADER, vertexSrc);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = compileShader(GLES30.GL_FRAGMENT_SHADER, fragmentSrc);
        if (fragmentShader == 0) {
            return 0;
        }
        int program = GLES30.glCreateProgram();
        GLES30.glAttachShader(program, vertexShader);
        GLES30.glAttachShader(program, fragmentShader);
        GLES30.glLinkProgram(program);
        int[] programStatus = new int[1];
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, programStatus, 0);
        // When linking fails, the program object is deleted and 0 is returned instead of the dead
        // handle.
        if (programStatus[0] != GLES30.GL_TRUE) {
            GLES30.glDeleteProgram(program);
            program = 0;
        }
        // Deleting the shaders after linking only marks them; the linked program keeps working,
        // and the shaders are freed with it.
        GLES30.glDeleteShader(vertexShader);
        GLES30.glDeleteShader(fragmentShader);
        return program;
    }

    /**
     * Проверка того, что указанное местоположение в коде шейдера в программе существует
     * @param location Местоположение
     * @param label Имя
     */
    public static void checkLocation(int location, String label) {
        // GL returns -1 for a name that is not present, and also for one the compiler removed
        // because the shader never uses it. Every name passed here must therefore be used in the
        // generated source.
        if (location < 0) {
            throw new RuntimeException("Unable to locate '" + label + "' in program");
        }
    }

    /**
     * Проверка ошибки GL после операции
     * @param op Описание операции для сообщения об ошибке
     */
    public static void checkGlError(String op) {
        // glGetError reports one pending error per call, and this throws on the first non-zero
        // value, so one check after each call ties the error to that operation.
        int error = GLES30.glGetError();
        if (error != GLES30.GL_NO_ERROR) {
            String msg = op + ": glError: " + GLUtils.getEGLErrorString(error) + " ("
                    + Integer.toHexString(error) + ")";
            throw new RuntimeException(msg);
        }
    }

    /**
     * Returns 0 and deletes the shader object when compilation fails, so callers can test a single
     * value.
     */
    public static int compileShader(int type, String shaderSrc) {
        int shader = GLES30.glCreateShader(type);
        GLES30.glShaderSource(shader, shaderSrc);
        GLES30.glCompileShader(shader);
        int[] status = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, status, 0);
        if (status[0] == GLES30.GL_FALSE) {
            GLES30.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * Uses binding 0. That value only matters for LUT variants, but it is still stored by
     * putRecord for the others.
     */
    public final int createPreviewProgram(boolean enableLut, boolean enableFocus, boolean enableZebra) {
        return createPreviewProgram(enableLut, enableFocus, enableZebra, 0);
    }


    /**
     * Создание каждой программы для шейдера и хранение ссылок на всё для дальнейшего использования
     * @param enableLut Влючена ли функция lut
     * @param enableFocus Включена ли функция фокусировки
     * @param enableZebra Включена ли функция зебра
     * @param lutBinding Точка привязки блока lutBlock
     * @return идентификатор самой шейдерной программы
     */
    public final int createPreviewProgram(boolean enableLut, boolean enableFocus, boolean enableZebra, int lutBinding) {
        // All preview variants share one vertex shader, so the same four names must exist in each
        // of them.
        String fragSrc = buildPreviewFragmentShader(enableLut, enableFocus, enableZebra);
        String vertSrc = buildDefaultVertexShader();
        // If the build fails, prog is 0. Looking up a location on 0 yields -1, so the failure
        // surfaces as the RuntimeException from checkLocation below.
        int prog = createProgram(vertSrc, fragSrc);

        int mvpLocation = glGetUniformLocation(prog, "uMVPMatrix");
        checkLocation(mvpLocation, "uMVPMatrix");
        int texMatrixLocation = glGetUniformLocation(prog, "uTexMatrix");
        checkLocation(texMatrixLocation, "uTexMatrix");
        int positionLocation = glGetAttribLocation(prog, "aPosition");
        checkLocation(positionLocation, "aPosition");
        int texCoordLocation = glGetAttribLocation(prog, "aTextureCoord");
        checkLocation(texCoordLocation, "aTextureCoord");

        // This stays 0 when there is no LUT. GL also accepts 0 as a real block index, so draw code
        // checks PanelController.lutEnabled before using the stored value.
        int lutBlockIndex = 0;
        if(enableLut) {
            lutBlockIndex = glGetUniformBlockIndex(prog, "lutBlock");
            // The binding set here is saved in the program object. The draw methods set it again
            // before drawing, from the index stored for the selected program.
            glUniformBlockBinding(prog, lutBlockIndex, lutBinding);
        }

        locations.putRecord(prog, mvpLocation, texMatrixLocation, positionLocation, texCoordLocation, lutBlockIndex, lutBinding);

        return prog;
    }

    /**
     * Основной шейдер рендеринга, записывающий результат
     * @param enableDenoise Включена ли шумоподавление
     * @param enableVideoMode Включен ли лог. видеорежим
     * @param enableImageProcessing Включен ли набор эффектов цветокоррекции
     * @param logBlockBinding Блок связывания
     * @param floatBlockBinding Блок связывания
     * @param intBlockBinding Блок связывания
     * @return Идентификатор самой шейдерной программы
     */
    public final int createRenderProgram(boolean enableDenoise, boolean enableVideoMode, boolean enableImageProcessing, int logBlockBinding, int floatBlockBinding, int intBlockBinding) {
        // The vertex shader comes out the same whatever the flags, because buildVertexShader
        // ignores them. Only the fragment source changes between variants.
        String fragSrc = buildRenderFragmentShader(enableDenoise, enableVideoMode, enableImageProcessing);
        String vertSrc = buildVertexShader(enableDenoise, enableVideoMode, enableImageProcessing);
        int prog = createProgram(vertSrc, fragSrc);

        int mvpLocation = glGetUniformLocation(prog, "uMVPMatrix");
        checkLocation(mvpLocation, "uMVPMatrix");
        int texMatrixLocation = glGetUniformLocation(prog, "uTexMatrix");
        checkLocation(texMatrixLocation, "uTexMatrix");
        int positionLocation = glGetAttribLocation(prog, "aPosition");
        checkLocation(positionLocation, "aPosition");
        int texCoordLocation = glGetAttribLocation(prog, "aTextureCoord");
        checkLocation(texCoordLocation, "aTextureCoord");

        // Block indices are only looked up for blocks the fragment source declares. For the
        // others, 0 is recorded with the binding that was passed in.
        int logBlockIndex = 0;
        if(enableVideoMode) {
            logBlockIndex = glGetUniformBlockIndex(prog, "logBlock");
            glUniformBlockBinding(prog, logBlockIndex, logBlockBinding);
        }

        int floatBlockIndex = 0;
        int intBlockIndex = 0;
        if(enableImageProcessing) {
            floatBlockIndex = glGetUniformBlockIndex(prog, "floatBlock");
            glUniformBlockBinding(prog, floatBlockIndex, floatBlockBinding);
            intBlockIndex = glGetUniformBlockIndex(prog, "intBlock");
            glUniformBlockBinding(prog, intBlockIndex, intBlockBinding);
        }

        // The extended record adds the log, float and int block data, which bindMainProgram reads
        // back by program handle.
        locations.putExtendedRecord(prog, mvpLocation, texMatrixLocation, positionLocation, texCoordLocation, logBlockIndex, logBlockBinding, floatBlockIndex,
                floatBlockBinding, intBlockIndex, intBlockBinding);

        return prog;
    }

    /**
     * Отрисовка
     * @param j Значение, которое возвращается без изменений
     * @return То же значение j
     */
    public long drawFrame(long j) {
        // Draws at renderSize without reselecting the variant; it uses whatever renderProgram the
        // last bindMainProgram chose. It renders into textures[1] and then copies that to the
        // screen with basicProgram, with no overlay.
        GLES30.glViewport(0, 0, renderSize.getWidth(), renderSize.getHeight());

        // PanelController raises this flag after changing the log table. The upload writes one
        // vec4 (16 bytes) per point; with 64 points that is 1,024 bytes, the size allocated in
        // createTexturesAndBuffers. The flag is then cleared, so an unchanged table is not
        // uploaded again.
        if(PanelController.logPointsChanged) {
            PanelController.logPointsBuffer.position(0);
            glBindBuffer(GL_UNIFORM_BUFFER, uniformBuffers[0]);
            glBufferSubData(GL_UNIFORM_BUFFER, 0, 4 * 4 * PanelController.logPointCount, PanelController.logPointsBuffer);

            glBindBuffer(GL_UNIFORM_BUFFER, 0);
            PanelController.logPointsChanged = false;
        }
        // Each upload is 80 bytes, twenty 4-byte values: floatBlock declares 12 named floats plus
        // fempty[8], and intBlock 9 ints plus iempty[11]. While extras are disabled, the changed
        // flag stays set, so the upload happens when they are enabled again.
        if(PanelController.imageExtrasEnabled && PanelController.imageExtrasChanged) {
            PanelController.extrasFloatBuffer.position(0);
            glBindBuffer(GL_UNIFORM_BUFFER, uniformBuffers[1]);
            glBufferSubData(GL_UNIFORM_BUFFER, 0, 80, PanelController.extrasFloatBuffer);
            PanelController.extrasIntBuffer.position(0);
            glBindBuffer(GL_UNIFORM_BUFFER, uniformBuffers[2]);
            glBufferSubData(GL_UNIFORM_BUFFER, 0, 80, PanelController.extrasIntBuffer);
            glBindBuffer(GL_UNIFORM_BUFFER, 0);
            PanelController.imageExtrasChanged = false;
        }
        // Зелёный цвет фона
        int clearMask = GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT | GLES30.GL_STENCIL_BUFFER_BIT;
        // A clear uses the colour that was current before it, so the glClearColor call below
        // applies to the clears that come after.
        GLES30.glClear(clearMask);
        GLES30.glClearColor(0f, clearGreen, 0f, 1f);
        // Attaching textures[1] each time makes the render pass write into it. Its storage must
        // already exist, which createTexturesAndBuffers ensures.
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[0]);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, textures[1], 0);
        // Работаем с программой
        GLES30.glUseProgram(renderProgram);
        checkGlError("drawToVideo: glUseProgram(rProgram)");
        // Установка позиций
        vertexBuffer.position(0);
        // The stride is 8 bytes, two floats per vertex, which matches the tightly packed
        // coordinate arrays.
        GLES30.glVertexAttribPointer(renderPositionLocation, 2,
                GLES30.GL_FLOAT, false, 8, vertexBuffer);
        checkGlError("drawToVideo: glVertexAttribPointer");
        GLES30.glEnableVertexAttribArray(renderPositionLocation);
        checkGlError("drawToVideo: glEnableVertexAttribArray");

        texCoordBuffer.position(0);
        GLES30.glVertexAttribPointer(renderTexCoordLocation, 2,
                GLES30.GL_FLOAT, false, 8, texCoordBuffer);
        checkGlError("drawToVideo: glVertexAttribPointer");
        GLES30.glEnableVertexAttribArray(renderTexCoordLocation);
        checkGlError("drawToVideo: glEnableVertexAttribArray");

        // The external camera texture sits on unit 0, which the sTexture value of 0 set below
        // refers to.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        checkGlError("drawToVideo: glActiveTexture");
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        checkGlError("drawToVideo: glBindTexture");

        GLES30.glUniformMatrix4fv(renderTexMatrixLocation, 1, false, identityMatrix, 0);
        checkGlError("drawToVideo: glUniformMatrix4fv 1");

        GLES30.glUniformMatrix4fv(renderMvpLocation, 1, false, mvpMatrix, 0);
        checkGlError("drawToVideo: glUniformMatrix4fv 2");

        // uTextureSize converts pixel offsets into texture units for the denoise sampling. In
        // variants without denoise the location is -1, and GL ignores a glUniform call on -1.
        int textureSizeLocation = GLES30.glGetUniformLocation(renderProgram, "uTextureSize");
        GLES30.glUniform2f(textureSizeLocation, renderSize.getWidth(), renderSize.getHeight());
        checkGlError("uTextureSize: glUniform2f");
        // Sampler uniform
        GLES30.glUniform1i(GLES30.glGetUniformLocation(renderProgram, "sTexture"), 0);
        checkGlError("sTexture: glUniform1i");

        // mNR exists only in denoise variants. A uniform keeps its last value inside its program,
        // so while the type is 0 the program still holds the value from the previous non-zero
        // type.
        if(PanelController.noiseReductionType > 0) {
            GLES30.glUniform1i(GLES30.glGetUniformLocation(renderProgram, "mNR"), PanelController.noiseReductionType);
            checkGlError("mNR: glUniform1f");
        }

        // The block indices come from the last bindMainProgram, so they match renderProgram only
        // while that program is unchanged.
        if(PanelController.logEnabled) {
            glUniformBlockBinding(renderProgram, logBlockIndex, BINDING_LOG);
        }

        if(PanelController.imageExtrasEnabled) {
            glUniformBlockBinding(renderProgram, floatBlockIndex, BINDING_FLOAT);
            glUniformBlockBinding(renderProgram, intBlockIndex, BINDING_INT);
        }

        // Clears framebuffers[0], and with it textures[1], before the quad overwrites every pixel.
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT | GLES30.GL_STENCIL_BUFFER_BIT);
        // Four indices drawn as a strip form two triangles that cover the full viewport.
        GLES30.glDrawElements(GLES30.GL_TRIANGLE_STRIP, 4, GLES30.GL_UNSIGNED_SHORT, indexBuffer);
        checkGlError("drawToVideo: glDrawElements");

        // Отключаем всё
        GLES30.glDisableVertexAttribArray(renderPositionLocation);
        checkGlError("drawToVideo: glDisableVertexAttribArray");
        GLES30.glDisableVertexAttribArray(renderTexCoordLocation);
        checkGlError("drawToVideo: glDisableVertexAttribArray");
        // Unbinding both targets keeps textures[1] from being bound as a texture while it is the
        // framebuffer's attachment in later passes.
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        checkGlError("drawToVideo: glBindTexture 0");
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        checkGlError("drawToPreview: glBindTexture 0");

        // Рисуем постобработанное изображение на экран
        glBindFramebuffer(GL_FRAMEBUFFER, 0);

        // From here on the target is the default framebuffer (the screen), because framebuffer 0
        // was bound just above.
        GLES30.glClear(clearMask);
        GLES30.glUseProgram(basicProgram);
        checkGlError("drawToPreview: glUseProgram");

        // Установка позиций для того, чтобы текстура с видео заполнела экран правильно
        vertexBuffer.position(0);
        GLES30.glVertexAttribPointer(basicPositionLocation, 2,
                GLES30.GL_FLOAT, false, 8, vertexBuffer);
        checkGlError("drawToVideo: glVertexAttribPointer");
        GLES30.glEnableVertexAttribArray(basicPositionLocation);
        checkGlError("drawToVideo: glEnableVertexAttribArray");
        // The coordinates are unflipped here, unlike the TEX_COORDS_A set used by the render pass
        // above.
        texCoordBufferAlt.position(0);
        GLES30.glVertexAttribPointer(basicTexCoordLocation, 2,
                GLES30.GL_FLOAT, false, 8, texCoordBufferAlt);
        checkGlError("drawToVideo: glVertexAttribPointer");
        GLES30.glEnableVertexAttribArray(basicTexCoordLocation);
        checkGlError("drawToVideo: glEnableVertexAttribArray");

        // The processed frame textures[1] goes on unit 1, matching the sTexture value of 1 below.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        checkGlError("drawToPreview: glActiveTexture");

        //Bind the texture
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[1]);
        checkGlError("drawToPreview: glBindTexture 454545");
        GLES30.glUniformMatrix4fv(basicTexMatrixLocation, 1, false, identityMatrix, 0);
        checkGlError("drawToPreview: glUniformMatrix4fv 1");
        GLES30.glUniformMatrix4fv(basicMvpLocation, 1, false, mvpMatrix, 0);
        checkGlError("drawToPreview: glUniformMatrix4fv 2");

        // Sampler uniform (converted_texture as SAMPLER_2D)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(basicProgram, "sTexture"), 1);
        checkGlError("drawToPreview: glUniform1i 2");

        GLES30.glDrawElements(GLES30.GL_TRIANGLE_STRIP, 4, GLES30.GL_UNSIGNED_SHORT, indexBuffer);
        checkGlError("drawToVideo: glDrawElements");
        GLES30.glDisableVertexAttribArray(basicPositionLocation);
        checkGlError("drawToPreview: glDisableVertexAttribArray 1");
        GLES30.glDisableVertexAttribArray(basicTexCoordLocation);
        checkGlError("drawToPreview: glDisableVertexAttribArray 2");
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        checkGlError("drawToPreview: glBindTexture 0");
        return j;
    }

    /**
     * Each variant is named by the flags it is built with. Render flags are (denoise, log/video,
     * image processing), with "image" for processing; preview flags are (LUT, focus, zebra). "All"
     * has all three and "plain" none. selectMainProgram and selectOverlayProgram depend on this.
     */
    public final void createPrograms() {
        // Шейдеры, рендерящие на фреймбуфер
        renderAllProgram = createRenderProgram(true, true, true, BINDING_LOG, BINDING_FLOAT, BINDING_INT);
        // The plain and denoise-only variants declare no uniform blocks, so createPlainProgram
        // passes binding 0 for all three. Together there are eight render variants and eight
        // preview variants, all compiled when the renderer is constructed.
        plainRenderProgram = createPlainProgram(false, false, false);
        denoiseRenderProgram = createPlainProgram(true, false, false);
        logRenderProgram = createRenderProgram(false, true, false, BINDING_LOG, 0, 0);
        imageRenderProgram = createRenderProgram(false, false, true, 0, BINDING_FLOAT, BINDING_INT);
        denoiseLogRenderProgram = createRenderProgram(true, true, false, BINDING_LOG, 0, 0);
        denoiseImageRenderProgram = createRenderProgram(true, false, true, 0, BINDING_FLOAT, BINDING_INT);
        logImageRenderProgram = createRenderProgram(false, true, true, BINDING_LOG, BINDING_FLOAT, BINDING_INT);

        // Шейдеры превью
        previewAllProgram = createPreviewProgram(true, true, true, BINDING_LUT);
        // Variants without a LUT use the three-argument overload, which records LUT binding 0.
        previewPlainProgram = createPreviewProgram(false, false, false);
        previewLutProgram = createPreviewProgram(true, false, false, BINDING_LUT);
        previewFocusProgram = createPreviewProgram(false, true, false);
        previewZebraProgram = createPreviewProgram(false, false, true);
        previewLutFocusProgram = createPreviewProgram(true, true, false, BINDING_LUT);
        previewLutZebraProgram = createPreviewProgram(true, false, true, BINDING_LUT);
        previewFocusZebraProgram = createPreviewProgram(false, true, true);
    }

    /**
     * The new mode takes effect on the next bindMainProgram, which renderFrame calls on every
     * frame. drawFrame does not call it.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Forwards the flags with every binding set to 0. That is only meaningful because the callers
     * here pass false for log and image processing, so no blocks exist to bind.
     */
    public final int createPlainProgram(boolean enableDenoise, boolean enableVideoMode, boolean enableImageProcessing) {
        return createRenderProgram(enableDenoise, enableVideoMode, enableImageProcessing, 0, 0, 0);
    }

    /**
     * Builds the sampler2D copy program used to draw 2D textures (textures[1], textures[2])
     * without any processing.
     */
    public final void createBasicPrograms() {
        String vertSrc = "#version 310 es\n" +
                "uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uTexMatrix;\n" +
                "in vec4 aPosition;\n" +
                "in vec4 aTextureCoord;\n" +
                "out vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "gl_Position = uMVPMatrix * aPosition;\n" +
                "vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                "}\n";
        String fragShaderSrc = "#version 310 es\n" +
                "precision mediump float;\n" +
                "in vec2 vTextureCoord;\n" +
                "out vec4 outColor;\n" +
                "uniform sampler2D sTexture;\n" +
                "void main() {\n" +
                "outColor = texture(sTexture,vTextureCoord);\n" +
                "}";
        basicProgram = createProgram(vertSrc, fragShaderSrc);

        // All four names are used by the vertex shader, so checkLocation passes unless the program
        // failed to build.
        int mvpLoc = glGetUniformLocation(basicProgram, "uMVPMatrix");
        checkLocation(mvpLoc, "uMVPMatrix");
        basicMvpLocation = mvpLoc;
        int texMatLoc = glGetUniformLocation(basicProgram, "uTexMatrix");
        checkLocation(texMatLoc, "uTexMatrix");
        basicTexMatrixLocation = texMatLoc;
        int posLoc = glGetAttribLocation(basicProgram, "aPosition");
        checkLocation(posLoc, "aPosition");
        basicPositionLocation = posLoc;
        int texLoc = glGetAttribLocation(basicProgram, "aTextureCoord");
        checkLocation(texLoc, "aTextureCoord");
        basicTexCoordLocation = texLoc;
    }

    /**
     * Builds a pass-through program for samplerExternalOES. Both extensions are required, so
     * building fails on a device that lacks them.
     */
    public final void createExternalPrograms() {
        // Эта функция позволяет использовать тестуры, созданные через SurfaceTexture!
        String vertSrc = "#version 310 es\n" +
                "uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uTexMatrix;\n" +
                "in vec4 aPosition;\n" +
                "in vec4 aTextureCoord;\n" +
                "out vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "gl_Position = uMVPMatrix * aPosition;\n" +
                "vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                "}\n";
        String fragShaderSrc = "#version 310 es\n" +
                "#extension GL_OES_EGL_image_external_essl3 : require\n" +
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "in vec2 vTextureCoord;\n" +
                "out vec4 outColor;\n" +
                "uniform samplerExternalOES sTexture;\n" +
                "void main() {\n" +
                "outColor = texture(sTexture,vTextureCoord);\n" +
                "}";
        // Its locations are stored in the ext* fields.
        extBasicProgram = createProgram(vertSrc, fragShaderSrc);
        int mvpLoc = glGetUniformLocation(extBasicProgram, "uMVPMatrix");
        checkLocation(mvpLoc, "uMVPMatrix");
        extMvpLocation = mvpLoc;
        int texMatLoc = glGetUniformLocation(extBasicProgram, "uTexMatrix");
        checkLocation(texMatLoc, "uTexMatrix");
        extTexMatrixLocation = texMatLoc;
        int posLoc = glGetAttribLocation(extBasicProgram, "aPosition");
        checkLocation(posLoc, "aPosition");
        extPositionLocation = posLoc;
        int texLoc = glGetAttribLocation(extBasicProgram, "aTextureCoord");
        checkLocation(texLoc, "aTextureCoord");
        extTexCoordLocation = texLoc;
    }

    /**
     * Must run on the GL thread after the constructor and before the first draw. It returns the
     * external texture name, the input to every render pass.
     */
    public int createTexturesAndBuffers() {
        // Replaces the placeholder values 0 to 3 with real texture names; framebuffers and buffers
        // are created the same way below.
        glGenTextures(4, textures, 0);

        // 0 - current frame for render
        // An external texture gets its images from its SurfaceTexture, so it has no storage here.
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);

        // External textures accept only NEAREST or LINEAR filtering and CLAMP_TO_EDGE wrapping.
        // These calls set exactly those values.
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);

        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);

        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);

        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);

        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        // 1 - framebuffer texture with the frame, postprocessed with render shader
        // Mutable storage, since renderFrame reallocates it when the size changes.
        glBindTexture(GL_TEXTURE_2D, textures[1]);
        // Passing null data allocates storage without contents. renderFrame replaces this storage
        // whenever it is given a new size.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA,
                renderSize.getWidth(), renderSize.getHeight(), 0, GL_RGBA, GL_UNSIGNED_BYTE, null);

        // No mipmaps are created, so the minification filter must be a non-mipmap mode. Otherwise
        // the texture would be incomplete and sample as black.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);

        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);

        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);

        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);

        // 2 - framebuffer texture for the recording preview
        glBindTexture(GL_TEXTURE_2D, textures[2]);
        // textures[2] gets parameters but no storage here. renderRecordPreview allocates it on its
        // first call, because lastRecordWidth starts at 0.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);

        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);

        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);

        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);

        // 3 - framebuffer for preview render (with low size)
        glBindTexture(GL_TEXTURE_2D, textures[3]);
        // textures[3] is fixed at previewSize, and NEAREST filtering is used for it.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA,
                previewSize.getWidth(), previewSize.getHeight(), 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);

        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);

        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);

        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);

        // create frame buffer
        glGenFramebuffers(3, framebuffers, 0);
        // Each framebuffer gets only a colour attachment; framebuffers[1] stays incomplete until
        // renderRecordPreview gives textures[2] storage.
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[0]);

        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                GL_TEXTURE_2D, textures[1], 0);

        // buffer for the recording preview
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[1]);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                GL_TEXTURE_2D, textures[2], 0);

        // buffer for preview
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[2]);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                GL_TEXTURE_2D, textures[3], 0);
        // Restores the default framebuffer so that later screen draws are not sent to textures[3].
        glBindFramebuffer(GL_FRAMEBUFFER, 0);

        // Пиксельные буферы
        glGenBuffers(2, pixelBuffers, 0);
        // Two read-back buffers of 192 × 108 × 4 = 82,944 bytes each, used alternately by
        // captureFrame and captureFrameSecond.
        glBindBuffer(GL_PIXEL_PACK_BUFFER, pixelBuffers[0]);
        glBufferData(GL_PIXEL_PACK_BUFFER, previewSize.getWidth() * previewSize.getHeight() * 4, null, GL_STATIC_READ);
        glBindBuffer(GL_PIXEL_PACK_BUFFER, pixelBuffers[1]);
        glBufferData(GL_PIXEL_PACK_BUFFER, previewSize.getWidth() * previewSize.getHeight() * 4, null, GL_STATIC_READ);
        glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);


        // Буфера эффектов
        glGenBuffers(4, uniformBuffers, 0);
        // glBindBufferBase also binds to the generic GL_UNIFORM_BUFFER target, so the glBufferData
        // that follows allocates this same buffer. The indexed binding stays valid after the
        // allocation.
        glBindBuffer(GL_UNIFORM_BUFFER, uniformBuffers[0]);
        glBindBufferBase(GL_UNIFORM_BUFFER, BINDING_LOG, uniformBuffers[0]);
        // The size is fixed now, at 16 bytes per log point. Later glBufferSubData uploads of 4 * 4
        // * logPointCount bytes must fit, so logPointCount must not grow after this point.
        glBufferData(GL_UNIFORM_BUFFER, 4 * 4 * PanelController.logPointCount, null, GL_DYNAMIC_DRAW);

        glBindBuffer(GL_UNIFORM_BUFFER, uniformBuffers[1]);
        glBindBufferBase(GL_UNIFORM_BUFFER, BINDING_FLOAT, uniformBuffers[1]);
        // Twenty 4-byte values, the same 80 bytes that drawFrame and renderFrame upload.
        glBufferData(GL_UNIFORM_BUFFER, 80, null, GL_DYNAMIC_DRAW);

        glBindBuffer(GL_UNIFORM_BUFFER, uniformBuffers[2]);
        glBindBufferBase(GL_UNIFORM_BUFFER, BINDING_INT, uniformBuffers[2]);
        glBufferData(GL_UNIFORM_BUFFER, 80, null, GL_DYNAMIC_DRAW);
        glBindBuffer(GL_UNIFORM_BUFFER, 0);

        glBindBuffer(GL_UNIFORM_BUFFER, uniformBuffers[3]);
        glBindBufferBase(GL_UNIFORM_BUFFER, BINDING_LUT, uniformBuffers[3]);
        // This is 4 bytes per LUT point, matching vec4 lutpoints[lutPointCount / 4] in the
        // preview shader.
        glBufferData(GL_UNIFORM_BUFFER, 4 * PanelController.lutPointCount, null, GL_DYNAMIC_DRAW);

        // Отдельные пиксельные буфера по размеру secondarySize
        if(secondarySize != null) {
            // Runs only for a non-null secondarySize; otherwise previewPixelBuffers keeps its
            // initial values.
            glGenBuffers(2, previewPixelBuffers, 0);
            glBindBuffer(GL_PIXEL_PACK_BUFFER, previewPixelBuffers[0]);
            glBufferData(GL_PIXEL_PACK_BUFFER, secondarySize.getWidth() * secondarySize.getHeight() * 4, null, GL_STATIC_READ);
            glBindBuffer(GL_PIXEL_PACK_BUFFER, previewPixelBuffers[1]);
            glBufferData(GL_PIXEL_PACK_BUFFER, secondarySize.getWidth() * secondarySize.getHeight() * 4, null, GL_STATIC_READ);
            glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);
        }

        return textures[0];
    }

    // Собирает шейдер отрисовки в строку по эффектам
    public final String buildRenderFragmentShader(boolean enableDenoise, boolean enableVideoMode, boolean enableImageProcessing) {

        // This and the precision qualifiers below apply to the whole generated render shader.
        String precision = "mediump";
        // The render pass samples the camera texture directly, so this source needs the
        // external-image extension and a samplerExternalOES.
        String fragShaderSrc = "#version 310 es\n" +
                "#extension GL_OES_EGL_image_external_essl3 : require\n" +
                "precision " + precision + " float;\n" +
                "precision lowp int;\n" +
                "uniform samplerExternalOES sTexture;\n" +
                "uniform vec2 uTextureSize;\n";
                // Declared only for denoise variants, which is why drawFrame and renderFrame may
                // hit location -1 for mNR.
                if(enableDenoise) fragShaderSrc+= "uniform int mNR;\n";
                // The log table size is baked into the source, so changing
                // PanelController.logPointCount requires rebuilding the programs and reallocating
                // uniformBuffers[0].
                if(enableVideoMode) fragShaderSrc+=
                "uniform logBlock {\n" +
                "    vec4 logpoints["+PanelController.logPointCount+"];\n" +
                "};\n";
                // Each block has twenty 4-byte scalar members, matching the 80-byte uploads from
                // PanelController.extrasFloatBuffer and extrasIntBuffer in member order.
                if(enableImageProcessing) fragShaderSrc+=
                "uniform floatBlock {\n" +
                "    float fNoiseReduction;\n" +
                "    float fSharpen;\n" +
                "    float fSaturation;\n" +
                "    float fVibrance;\n" +
                "    float fContrast;\n" +
                "    float fShadows;\n" +
                "    float fHighlights;\n" +
                "    float fRed;\n" +
                "    float fGreen;\n" +
                "    float fBlue;\n" +
                "    float fAces;\n" +
                "    float fDesature;\n" +
                "    float fempty[8];\n" +
                "};\n" +
                "uniform intBlock {\n" +
                "    int iNoiseReduction;\n" +
                "    int iSharpen;\n" +
                "    int iSaturation;\n" +
                "    int iVibrance;\n" +
                "    int iContrast;\n" +
                "    int iShadowsAndHiglights;\n" +
                "    int iRGB;\n" +
                "    int iAces;\n" +
                "    int iDesature;\n" +
                "    int iempty[11];\n" +
                "};\n";
        // The eight coordinate globals are scratch values written by denoise before each sample.
        fragShaderSrc += "in vec2 vTextureCoord;\n" +
                "out vec4 outColor;\n" +
                "vec2 topLeftCoord;\n" +
                "vec2 topRightCoord;\n" +
                "vec2 bottomLeftCoord;\n" +
                "vec2 bottomRightCoord;\n" +
                "vec2 topMiddleCoord;\n" +
                "vec2 rightMiddleCoord;\n" +
                "vec2 bottomMiddleCoord;\n" +
                "vec2 leftMiddleCoord;\n" +
                "const float M_PI = 3.1415926535897932384626433832795;\n" +
                "const vec3 luminance = vec3(0.2126, 0.7152, 0.0722);\n";
        // The effects are applied in a fixed order, each only when its int flag is 1, and the
        // result is clamped. Worked values: saturation 1 leaves a pixel as it is and 0 turns it
        // grey; contrast 0.5 gives factor 1, while contrast 0 halves the distance from 0.5, so 0.9
        // becomes 0.7; vibrance 1 gives amt 0 and no change.
        if(enableImageProcessing) // эффекты цветокоррекции
            fragShaderSrc+= "vec3 saturation(vec3 pixel){\n" +
                    "    return mix(vec3(dot(pixel, luminance)), pixel, fSaturation);\n" +
                    "}\n" +
                    "vec3 acesTonemapping(vec3 pixel) {" +
                    "\n" +
                    "    float g = 0.985;\n" +
                    "    float a = 0.065;\n" +
                    "    float b = 0.0001;\n" +
                    "    float c = 0.433;\n" +
                    "    float d = 0.238;\n" +
                    "    vec3 col = (pixel * (pixel + a) - b) / (pixel * (g * pixel + c) + d);" +
                    "\n" +
                    "    return mix(pixel, col, fAces);\n" +
                    "}\n" +
                    "vec3 vibrance(vec3 pixel) {" +
                    "\n" +
                    "    float average = (pixel.x + pixel.y + pixel.z) / 3.0;\n" +
                    "    float mx = max(pixel.x, max(pixel.y, pixel.z));\n" +
                    "    float amt = (mx - average) * (1.0-fVibrance)*3.0;\n" +
                    "    return mix(pixel.rgb, vec3(mx), amt);\n" +
                    "}\n" +
                    "vec3 shadowsAndHighlights(vec3 pixel) {" +
                    "\n" +
                    "    float l = clamp(dot(pixel, luminance),0.0,1.0);" +
                    "\n" +
                    "    vec3 h = pixel*fHighlights;\n" +
                    "    vec3 s = pixel*fShadows;\n" +
                    "    vec3 splush = mix(s, h, l);" +
                    "\n" +
                    "    float midtones = sqrt(abs(l-0.5));\n" +
                    "    return mix(pixel, splush, midtones);\n" +
                    "}" +
                    "vec3 rgbValues(vec3 pixel) {\n" +
                    "    return vec3(pixel.x * fRed, pixel.y * fGreen, pixel.z * fBlue);\n" +
                    "}" +
                    "vec3 logContrast(vec3 pixel) {\n" +
                    "        return ((pixel - 0.5) * max((fContrast+0.5), 0.0)) + 0.5;\n" +
                    "}\n" +
                    "vec3 desature(vec3 pixel) {" +
                    "\n" +
                    "    pixel = clamp(pixel,0.0,1.0);\n" +
                    "    float l = dot(pixel, luminance);\n" +
                    "    float midtones = 4.0*pow(abs(l-0.5),2.0);\n" +
                    "    vec3 desaturation = mix(pixel, vec3(l), midtones);\n" +
                    "    return mix(desaturation, pixel, fDesature);\n" +
                    "}\n" +
                "vec4 getImageExtras(vec4 pixel){\n" +
                    "    vec3 outval = pixel.xyz;\n" +
                    "    if(iSaturation == 1) outval = saturation(outval);\n" +
                    "    if(iVibrance == 1) outval = vibrance(outval);\n" +
                    "    if(iContrast == 1) outval = logContrast(outval);\n" +
                    "    if(iShadowsAndHiglights == 1) outval = shadowsAndHighlights(outval);\n" +
                    "    if(iRGB == 1) outval = rgbValues(outval);\n" +
                    "    if(iAces == 1) outval = acesTonemapping(outval);\n" +
                    "    if(iDesature == 1) outval = desature(outval);\n" +
                    "    return clamp(vec4(outval,1.0),0.0,1.0);\n" +
                    "}\n";
        // Luma is scaled by logPointCount to pick one vec4, which is added to the pixel. For
        // example, luma 0.5 with 64 points reads logpoints[32]; the 0.999 clamp keeps the index
        // below the count. The ".0" suffix makes the count a float literal, because GLSL ES has
        // no implicit int-to-float conversion.
        if(enableVideoMode)
            fragShaderSrc+= "vec4 getLogValue(vec4 pixel){\n" +
                    "    float startlum = clamp(dot(pixel.xyz,luminance),0.0,0.999);\n" +
                    "    int index = int(startlum*"+PanelController.logPointCount+".0);\n" +
                    "    return clamp(pixel+logpoints[index],0.0,1.0);\n" +
                    "}\n";
        // The kernel depends on mNR. Type 2 samples eight neighbours 3 pixels away, type 3 the
        // four diagonals, and any other value the four edge neighbours. A neighbour whose luma
        // differs from the centre by more than 0.2 has its rgb zeroed by step and drops out of the
        // divisor. The average is scaled back toward the centre luma and blended with the
        // unfiltered pixel by usecurve, where the ±0.775 terms cancel. At luma 0 the blend weight
        // is 0, so the filtered value is kept; at luma 1 the weight is 1.056, so the unfiltered
        // pixel dominates.
        if(enableDenoise) // Шумоподавление
            fragShaderSrc+= "vec4 denoise(vec4 pixel) {\n" +
                "\n" +
                "    vec4 v[9];\n" +
                "    v[4] = clamp(pixel,0.0,1.0);\n" +
                "    float luma = clamp(dot(pixel.xyz,luminance),0.0,1.0);\n" +
                "    float usecurve = (0.775+(pow(luma,0.7142)*0.96)-0.775)*1.1;\n" +
                "    float stepf = 3.0;\n" +
                "    float dif;\n" +
                "    float v0step;" +
                "    float v1step;" +
                "    float v2step;" +
                "    float v3step;" +
                "    float v5step;" +
                "    float v6step;" +
                "    float v7step;" +
                "    float v8step;" +
                "    vec4 temp;" +
                "    if(mNR == 2){\n" +
                "       topLeftCoord = (vTextureCoord + vec2(-stepf, -stepf)/uTextureSize);\n" +
                "       topRightCoord = (vTextureCoord + vec2(-stepf, stepf)/uTextureSize);\n" +
                "       bottomLeftCoord = (vTextureCoord + vec2(stepf, -stepf)/uTextureSize);\n" +
                "       bottomRightCoord = (vTextureCoord + vec2(stepf, stepf)/uTextureSize);" +
                "       topMiddleCoord = (vTextureCoord + vec2(-stepf, 0)/uTextureSize);\n" +
                "       rightMiddleCoord = (vTextureCoord + vec2(0, stepf)/uTextureSize);\n" +
                "       bottomMiddleCoord = (vTextureCoord + vec2(stepf, 0)/uTextureSize);\n" +
                "       leftMiddleCoord = (vTextureCoord + vec2(0, -stepf)/uTextureSize);" +
                "       v[2] = clamp(texture(sTexture, topLeftCoord),0.0,1.0);\n" +
                "       v2step = step(abs(luma-clamp(dot(v[2].xyz,luminance),0.0,1.0)),0.2);\n" +
                "       v[2].xyz = v[2].xyz*v2step;\n" +
                "       v[5] = clamp(texture(sTexture, topMiddleCoord),0.0,1.0);\n" +
                "       v5step = step(abs(luma-clamp(dot(v[5].xyz,luminance),0.0,1.0)),0.2);\n" +
                "       v[5].xyz = v[5].xyz*v5step;\n" +
                "       v[8] = clamp(texture(sTexture, topRightCoord),0.0,1.0);\n" +
                "       v8step = step(abs(luma-clamp(dot(v[8].xyz,luminance),0.0,1.0)),0.2);\n" +
                "       v[8].xyz = v[8].xyz*v8step;\n" +
                "       v[0] = clamp(texture(sTexture, bottomLeftCoord),0.0,1.0);\n" +
                "       v0step = step(abs(luma-clamp(dot(v[0].xyz,luminance),0.0,1.0)),0.2);\n" +
                "       v[0].xyz = v[0].xyz*v0step;\n" +
                "       v[3] = clamp(texture(sTexture, bottomMiddleCoord),0.0,1.0);\n" +
                "       v3step = step(abs(luma-clamp(dot(v[3].xyz,luminance),0.0,1.0)),0.2);\n" +
                "       v[3].xyz = v[3].xyz*v3step;\n" +
                "       v[6] = clamp(texture(sTexture, bottomRightCoord),0.0,1.0);\n" +
                "       v6step = step(abs(luma-clamp(dot(v[6].xyz,luminance),0.0,1.0)),0.2);\n" +
                "       v[6].xyz = v[6].xyz*v6step;\n" +
                "       v[1] = clamp(texture(sTexture, leftMiddleCoord),0.0,1.0);\n" +
                "       v1step = step(abs(luma-clamp(dot(v[1].xyz,luminance),0.0,1.0)),0.2);\n" +
                "       v[1].xyz = v[1].xyz*v1step;\n" +
                "       v[7] = clamp(texture(sTexture, rightMiddleCoord),0.0,1.0);\n" +
                "       v7step = step(abs(luma-clamp(dot(v[7].xyz,luminance),0.0,1.0)),0.2);\n" +
                "       v[7].xyz = v[7].xyz*v7step;\n" +
                "       v[4] = (v[0]+v[1]+v[2]+v[3]+v[4]+v[5]+v[6]+v[7]+v[8])/(1.0+v0step*1.0+v1step*1.0+v2step*1.0+v3step*1.0+v5step*1.0+v6step*1.0+v7step*1.0+v8step*1.0);\n" +
                "       dif = (1.2*luma + 0.8*clamp(dot(v[4].xyz,luminance),0.0,1.0))/2.0;\n" +
                "       dif = luma/dif;" +
                "       v[4].xyz = mix(clamp(v[4].xyz*dif,0.0,1.0), pixel.xyz, usecurve);\n" +
                "           } else {\n" +
                "        if(mNR == 3){\n" +
                "           topLeftCoord = (vTextureCoord + vec2(-stepf, -stepf)/uTextureSize);\n" +
                "           topRightCoord = (vTextureCoord + vec2(-stepf, stepf)/uTextureSize);\n" +
                "           bottomLeftCoord = (vTextureCoord + vec2(stepf, -stepf)/uTextureSize);\n" +
                "           bottomRightCoord = (vTextureCoord + vec2(stepf, stepf)/uTextureSize);" +
                "           v[2] = clamp(texture(sTexture, topLeftCoord),0.0,1.0);\n" +
                "           v2step = step(abs(luma-clamp(dot(v[2].xyz,luminance),0.0,1.0)),0.2);\n" +
                "           v[2].xyz = v[2].xyz*v2step;\n" +
                "           v[8] = clamp(texture(sTexture, topRightCoord),0.0,1.0);\n" +
                "           v8step = step(abs(luma-clamp(dot(v[8].xyz,luminance),0.0,1.0)),0.2);\n" +
                "           v[8].xyz = v[8].xyz*v8step;\n" +
                "           v[0] = clamp(texture(sTexture, bottomLeftCoord),0.0,1.0);\n" +
                "           v0step = step(abs(luma-clamp(dot(v[0].xyz,luminance),0.0,1.0)),0.2);\n" +
                "           v[0].xyz = v[0].xyz*v0step;\n" +
                "           v[6] = clamp(texture(sTexture, bottomRightCoord),0.0,1.0);\n" +
                "           v6step = step(abs(luma-clamp(dot(v[6].xyz,luminance),0.0,1.0)),0.2);\n" +
                "           v[6].xyz = v[6].xyz*v6step;\n" +
                "           v[4] = (v[4]+v[0]+v[2]+v[6]+v[8])/(1.0 + v2step*1.0 + v8step*1.0 + v0step*1.0 + v6step*1.0);\n" +
                "           dif = (1.2*luma + 0.8*clamp(dot(v[4].xyz,luminance),0.0,1.0))/2.0;\n" +
                "           dif = luma/dif;" +
                "           v[4].xyz = mix(clamp(v[4].xyz*dif,0.0,1.0), pixel.xyz, usecurve);\n" +
                "       } else {\n" +
                "           topMiddleCoord = (vTextureCoord + vec2(-stepf, 0)/uTextureSize);\n" +
                "           rightMiddleCoord = (vTextureCoord + vec2(0, stepf)/uTextureSize);\n" +
                "           bottomMiddleCoord = (vTextureCoord + vec2(stepf, 0)/uTextureSize);\n" +
                "           leftMiddleCoord = (vTextureCoord + vec2(0, -stepf)/uTextureSize);" +
                "           v[5] = clamp(texture(sTexture, topMiddleCoord),0.0,1.0);\n" +
                "           v5step = step(abs(luma-clamp(dot(v[5].xyz,luminance),0.0,1.0)),0.2);\n" +
                "           v[5].xyz = v[5].xyz*v5step;\n" +
                "           v[3] = clamp(texture(sTexture, bottomMiddleCoord),0.0,1.0);\n" +
                "           v3step = step(abs(luma-clamp(dot(v[3].xyz,luminance),0.0,1.0)),0.2);\n" +
                "           v[3].xyz = v[3].xyz*v3step;\n" +
                "           v[1] = clamp(texture(sTexture, leftMiddleCoord),0.0,1.0);\n" +
                "           v1step = step(abs(luma-clamp(dot(v[1].xyz,luminance),0.0,1.0)),0.2);\n" +
                "           v[1].xyz = v[1].xyz*v1step;\n" +
                "           v[7] = clamp(texture(sTexture, rightMiddleCoord),0.0,1.0);\n" +
                "           v7step = step(abs(luma-clamp(dot(v[7].xyz,luminance),0.0,1.0)),0.2);\n" +
                "           v[7].xyz = v[7].xyz*v7step;\n" +
                "           v[4] = (v[4]+v[1]+v[3]+v[5]+v[7])/(1.0+v5step*1.0+v3step*1.0+v1step*1.0+v7step*1.0);\n" +
                "           dif = (luma + clamp(dot(v[4].xyz,luminance),0.0,1.0))/2.0;\n" +
                "           dif = luma/dif;" +
                "           v[4].xyz = mix(clamp(v[4].xyz*dif,0.0,1.0), pixel.xyz, usecurve);\n" +
                "       }\n" +
                "}\n" +
                "    return v[4];\n" +
                "}\n";
            // The sample is clamped to 0.001 to 0.999, so luma is always positive when denoise
            // divides by it. The effects then run as denoise, log and extras, so the log lookup
            // sees the denoised luma.
            fragShaderSrc+= "void main() {\n" +
                "    vec4 color = clamp(texture(sTexture, vTextureCoord),0.001,0.999);\n";
            if(enableDenoise) fragShaderSrc+= "    color = denoise(color);\n";
            if(enableVideoMode) fragShaderSrc+= "    color = getLogValue(color);\n";
            if(enableImageProcessing) fragShaderSrc+= "    color = getImageExtras(color);\n";
            fragShaderSrc+= "    outColor = color;\n" +
                "}\n";
        return fragShaderSrc;
    }


    /**
     * Отрисовка всех эффектов на экран, с учётом состояний всех переключателей и параметров.
     * Выбирает соответствующий шейдер, присваивает ему параметры из соответствующих перечислений
     * @param width - ширина итогового изображения
     * @param height - высота итогового изображения
     */
    public void renderFrame(int width, int height) {
        // Both passes use the width and height passed in, not renderSize. textures[1] is resized
        // to match when they change.
        GLES30.glViewport(0, 0, width, height);
        checkGlError("drawToVideo: glUsGLES30.glViewport");
        if(PanelController.logPointsChanged) {
            PanelController.logPointsBuffer.position(0);
            glBindBuffer(GL_UNIFORM_BUFFER, uniformBuffers[0]);
            glBufferSubData(GL_UNIFORM_BUFFER, 0, 4 * 4 * PanelController.logPointCount, PanelController.logPointsBuffer);

            glBindBuffer(GL_UNIFORM_BUFFER, 0);
            PanelController.logPointsChanged = false;
        }
        if(PanelController.imageExtrasEnabled && PanelController.imageExtrasChanged) {
            PanelController.extrasFloatBuffer.position(0);
            glBindBuffer(GL_UNIFORM_BUFFER, uniformBuffers[1]);
            glBufferSubData(GL_UNIFORM_BUFFER, 0, 80, PanelController.extrasFloatBuffer);
            PanelController.extrasIntBuffer.position(0);
            glBindBuffer(GL_UNIFORM_BUFFER, uniformBuffers[2]);
            glBufferSubData(GL_UNIFORM_BUFFER, 0, 80, PanelController.extrasIntBuffer);

            glBindBuffer(GL_UNIFORM_BUFFER, 0);
            PanelController.imageExtrasChanged = false;
        }
        // The LUT is uploaded as one float per point, 4 * lutPointCount bytes; 256 points would
        // give 1,024 bytes, sixty-four vec4 entries. It is uploaded only while the LUT is enabled,
        // so a change made while it is off stays pending.
        if(PanelController.lutPointsChanged && PanelController.lutEnabled) {
            PanelController.lutPointsBuffer.position(0);
            glBindBuffer(GL_UNIFORM_BUFFER, uniformBuffers[3]);
            glBufferSubData(GL_UNIFORM_BUFFER, 0, 4 * PanelController.lutPointCount, PanelController.lutPointsBuffer);

            glBindBuffer(GL_UNIFORM_BUFFER, 0);
            PanelController.lutPointsChanged = false;
        }
        checkGlError("drawToVideo: GLES30.GPU_IMAGE_USED");
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT | GLES30.GL_STENCIL_BUFFER_BIT);
        checkGlError("drawToVideo: GLES30.glClear1");
        // This sets the colour for the clears that follow; the glClear just above used the earlier
        // colour.
        GLES30.glClearColor(0f, clearGreen, 0f, 1f);
        checkGlError("drawToVideo: GLES30.glClearColor");

        // Render to framebuffer
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[0]);

        // framebuffers[0] is now bound, so the reattach and reallocation below act on it.
        checkGlError("drawToVideo: glUsesdfsdfProgram(rProgram)1231");

        // Проверяем, что произошло изменение разрешения текстуры.
        // Она создаётся как только она нужна
        if(lastWidth != width || lastHeight != height) {
            // Reattaching and then giving textures[1] new storage keeps the attachment pointing at
            // the same texture object. Trace: 1920×1080 followed by 1280×720 reallocates once, and
            // later frames at 1280×720 skip this block.
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                    GL_TEXTURE_2D, textures[1], 0);
            checkGlError("drawToVideo: glUseProgram(rProsdfsdfgram)");
            GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
            checkGlError("drawToVideo: glUsesdfsdfProgram(rProgram)123");
            //Bind the texture
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[1]);
            checkGlError("drawToVideo: glUsesdfsdfProgram(rProgram32123)");
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA,
                    width, height, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
            checkGlError("drawToVideo: glUsesdfsdfProgram(rProgram)123");
            lastWidth = width;
            lastHeight = height;
        }

        // Выбор основной программы
        bindMainProgram();
        // Основная отрисовка
        GLES30.glUseProgram(renderProgram);
        checkGlError("drawToVideo: glUseProgram(getUsableProgram())");

        // bindMainProgram has just reselected renderProgram and copied its locations, so a change
        // to any PanelController switch applies from this frame on.
        vertexBuffer.position(0);
        GLES30.glVertexAttribPointer(renderPositionLocation, 2,
                GLES30.GL_FLOAT, false, 8, vertexBuffer);
        checkGlError("drawToVideo: glVertexAttribPointer");
        GLES30.glEnableVertexAttribArray(renderPositionLocation);
        checkGlError("drawToVideo: glEnableVertexAttribArray");
        texCoordBuffer.position(0);
        GLES30.glVertexAttribPointer(renderTexCoordLocation, 2,
                GLES30.GL_FLOAT, false, 8, texCoordBuffer);
        checkGlError("drawToVideo: glVertexAttribPointer");
        GLES30.glEnableVertexAttribArray(renderTexCoordLocation);
        checkGlError("drawToVideo: glEnableVertexAttribArray");
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        checkGlError("drawToVideo: glActiveTexture");
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        checkGlError("drawToVideo: glBindTexture");
        GLES30.glUniformMatrix4fv(renderTexMatrixLocation, 1, false, identityMatrix, 0);
        checkGlError("drawToVideo: glUniformMatrix4fv 1");
        GLES30.glUniformMatrix4fv(renderMvpLocation, 1, false, mvpMatrix, 0);
        checkGlError("drawToVideo: glUniformMatrix4fv 2");

        int textureSizeLocation = GLES30.glGetUniformLocation(renderProgram, "uTextureSize");
        // With width 1920, a 3-pixel denoise offset becomes 3 / 1920 ≈ 0.0016 in texture
        // coordinates.
        GLES30.glUniform2f(textureSizeLocation, width, height);
        checkGlError("uTextureSize: glUniform2f: " + width + "; " + height);
        // Sampler uniform
        GLES30.glUniform1i(GLES30.glGetUniformLocation(renderProgram, "sTexture"), 0);
        checkGlError("sTexture: glUniform1i 2");

        // When the type is 0, mNR is not sent, and the program keeps the last value it received.
        if(PanelController.noiseReductionType > 0) {
            GLES30.glUniform1i(GLES30.glGetUniformLocation(renderProgram, "mNR"), PanelController.noiseReductionType);
            checkGlError("GPU_NR_TYPE: glUniform1f");
        }

        // The block bindings are set again on each draw from the indices that bindMainProgram
        // copied for this variant.
        if(PanelController.logEnabled) {
            glUniformBlockBinding(renderProgram, logBlockIndex, BINDING_LOG);
        }

        if(PanelController.imageExtrasEnabled) {
            glUniformBlockBinding(renderProgram, floatBlockIndex, BINDING_FLOAT);
            glUniformBlockBinding(renderProgram, intBlockIndex, BINDING_INT);
        }
        // Clears textures[1] through framebuffers[0] before the full-screen draw.
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT | GLES30.GL_STENCIL_BUFFER_BIT);

        GLES30.glDrawElements(GLES30.GL_TRIANGLE_STRIP, 4, GLES30.GL_UNSIGNED_SHORT, indexBuffer);
        checkGlError("drawToVideo: glDrawElements");
        GLES30.glDisableVertexAttribArray(renderPositionLocation);
        checkGlError("drawToVideo: glDisableVertexAttribArray");
        GLES30.glDisableVertexAttribArray(renderTexCoordLocation);
        checkGlError("drawToVideo: glDisableVertexAttribArray");
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        checkGlError("drawToVideo: glBindTexture 0");
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        checkGlError("drawToPreview: glBindTexture 0");
        // The second pass draws to the screen, so the default framebuffer is bound and cleared.
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        checkGlError("drawToPreview: glBindTexture 456");
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT | GLES30.GL_STENCIL_BUFFER_BIT);
        checkGlError("drawToPreview: glClear отчищаем окно каждый раз помле подключ");

        // Selects the LUT/focus/zebra variant that matches the switches; the same preview* fields
        // are used by the capture paths.
        bindOverlayProgram();
        GLES30.glUseProgram(previewProgram);
        checkGlError("drawToPreview: GLES30.glUseProgram(pProgram)");
        vertexBuffer.position(0);
        GLES30.glVertexAttribPointer(previewPositionLocation, 2,
                GLES30.GL_FLOAT, false, 8, vertexBuffer);
        checkGlError("drawToPreview: glVertexAttribPointer 1");
        GLES30.glEnableVertexAttribArray(previewPositionLocation);
        checkGlError("drawToPreview: glEnableVertexAttribArray 1");
        // The screen pass reads through flipTexCoordBuffer, so the axis swap and flip set by the
        // constructor or setFlip apply only here and in renderRecordPreview.
        flipTexCoordBuffer.position(0);
        GLES30.glVertexAttribPointer(previewTexCoordLocation, 2,
                GLES30.GL_FLOAT, false, 8, flipTexCoordBuffer);
        checkGlError("drawToPreview: glVertexAttribPointer 2");
        GLES30.glEnableVertexAttribArray(previewTexCoordLocation);
        checkGlError("drawToPreview: glEnableVertexAttribArray 2");
        GLES30.glUniformMatrix4fv(previewTexMatrixLocation, 1, false, identityMatrix, 0);
        checkGlError("drawToPreview: glUniformMatrix4fv 1");
        GLES30.glUniformMatrix4fv(previewMvpLocation, 1, false, mvpMatrix, 0);
        checkGlError("drawToPreview: glUniformMatrix4fv 2");

        // textures[1], filled by the pass above, is bound on unit 1 to match the sTexture value of
        // 1.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        checkGlError("drawToPreview: glActiveTexture");
        //Bind the texture
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[1]);
        checkGlError("drawToPreview: glBindTexture");
        // The focus variants use uTextureSize to turn their 1.5-pixel offsets into texture units.
        int previewTextureSizeLocation = GLES30.glGetUniformLocation(previewProgram, "uTextureSize");
        GLES30.glUniform2f(previewTextureSizeLocation, width, height);
        checkGlError("drawToPreview: glUniform2f");
        // Sampler uniform (converted_texture as SAMPLER_2D)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(previewProgram, "sTexture"), 1);
        checkGlError("drawToPreview: glUniform1i 2");

        // The LUT block is only connected while the LUT is enabled, in line with
        // selectOverlayProgram returning a LUT variant only in that case.
        if(PanelController.lutEnabled) {
            glUniformBlockBinding(previewProgram, previewLutBlockIndex, BINDING_LUT);
        }

        // The limits are sent only for zebraMode 1, while zebra variants are chosen for any
        // zebraMode above 0. For other modes the program keeps the limits it held before, which
        // are 0 if it never received any.
        if(PanelController.zebraMode == 1) {
            GLES30.glUniform1f(GLES30.glGetUniformLocation(previewProgram, "mBottomLimit"), PanelController.zebraBottomLimit);
            checkGlError("drawToPreview: glUniform1i bottom");
            GLES30.glUniform1f(GLES30.glGetUniformLocation(previewProgram, "mTopLimit"), PanelController.zebraTopLimit);
            checkGlError("drawToPreview: glUniform1i top");
        }
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT | GLES30.GL_STENCIL_BUFFER_BIT);
        checkGlError("drawToPreview: glClear");
        GLES30.glDrawElements(GLES30.GL_TRIANGLE_STRIP, 4, GLES30.GL_UNSIGNED_SHORT, indexBuffer);
        checkGlError("drawToPreview: glDrawArrays");
        GLES30.glDisableVertexAttribArray(previewPositionLocation);
        checkGlError("drawToPreview: glDisableVertexAttribArray 1");
        GLES30.glDisableVertexAttribArray(previewTexCoordLocation);
        checkGlError("drawToPreview: glDisableVertexAttribArray 2");
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        checkGlError("drawToPreview: glBindTexture 0");
    }

    /**
     * Applies the same coordinate choice as the constructor. It takes effect on the next screen or
     * recording draw and, because the buffer is static, for every instance.
     */
    public void setFlip(boolean flip) {
        flipVertical = flip;
        flipTexCoordBuffer.clear();
        FloatBuffer flippedCoords = flipVertical ? flipTexCoordBuffer.put(TEX_COORDS_D) : flipTexCoordBuffer.put(TEX_COORDS_C);
        flippedCoords.position(0);
    }

    /**
     * The flags are ignored, so every variant gets the same pass-through vertex stage: position
     * times uMVPMatrix, and texture coordinates times uTexMatrix.
     */
    public final String buildVertexShader(boolean enableDenoise, boolean enableVideoMode, boolean enableImageProcessing) {
        String str = "#version 310 es\n" +
                "uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uTexMatrix;\n" +
                "in vec4 aPosition;\n" +
                "in vec4 aTextureCoord;\n" +
                "out vec2 vTextureCoord;\n";
        return str+
                "void main() {\n" +
                "   gl_Position = uMVPMatrix * aPosition;\n" +
                "   vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                "}\n";
    }

    /**
     * Отрисовка превью для записи: сначала в текстуру 2 через фреймбуфер 1,
     * затем эта текстура выводится на экран
     * @param width - ширина итогового изображения
     * @param height - высота итогового изображения
     */
    public void renderRecordPreview(int width, int height) {
        // Only the LUT table is uploaded here, because this path draws the overlay variant over
        // textures[1] as the last renderFrame or drawFrame left it. It does not run a render
        // variant.
        if(PanelController.lutPointsChanged && PanelController.lutEnabled) {
            PanelController.lutPointsBuffer.position(0);
            glBindBuffer(GL_UNIFORM_BUFFER, uniformBuffers[3]);
            glBufferSubData(GL_UNIFORM_BUFFER, 0, 4 * PanelController.lutPointCount, PanelController.lutPointsBuffer);
            glBindBuffer(GL_UNIFORM_BUFFER, 0);
            PanelController.lutPointsChanged = false;
        }
        // The clear below fills the whole current draw framebuffer, because glClear ignores the
        // viewport.
        GLES30.glViewport(0, 0, width, height);
        checkGlError("renderRecPreview: glViewport)");
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT | GLES30.GL_STENCIL_BUFFER_BIT);
        GLES30.glClearColor(0f, clearGreen, 0f, 1f);
        checkGlError("renderRecPreview: glClear)");
        // Draws go into textures[2] through framebuffers[1]; the screen copy happens after it is
        // unbound.
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[1]);
        checkGlError("renderRecPreview: glBindFramebuffer)");
        // lastRecordWidth starts at 0, so the first call always allocates textures[2] at width ×
        // height and attaches it. Storage is created before the attach, so framebuffers[1] is
        // complete before its first draw.
        if(lastRecordWidth != width || lastRecordHeight != height) {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
            checkGlError("drawToVideo: glUseProgram(rProgramsdfsd)");
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[2]);
            checkGlError("drawToVideo: glUseProgram(rProgramsdfsdf)");
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA,
                    width, height, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
            checkGlError("drawToVideo: glUseProgram(rProgram)sdfsdfs");
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                    GL_TEXTURE_2D, textures[2], 0);
            checkGlError("drawToVideo: glUseProgram(rProgram)sdfsdf");
            lastRecordWidth = width;
            lastRecordHeight = height;
        }
        // The overlay variant runs, so the recording preview includes the LUT, focus peaking and
        // zebra as currently switched.
        bindOverlayProgram();
        GLES30.glUseProgram(previewProgram);
        checkGlError("drawToVideo: glUseProgram(rProgram)");
        vertexBuffer.position(0);
        GLES30.glVertexAttribPointer(previewPositionLocation, 2,
                GLES30.GL_FLOAT, false, 8, vertexBuffer);
        checkGlError("drawToVideo: glVertexAttribPointer");
        GLES30.glEnableVertexAttribArray(previewPositionLocation);
        checkGlError("drawToVideo: glEnableVertexAttribArray");
        flipTexCoordBuffer.position(0);
        GLES30.glVertexAttribPointer(previewTexCoordLocation, 2,
                GLES30.GL_FLOAT, false, 8, flipTexCoordBuffer);
        checkGlError("drawToVideo: glVertexAttribPointer");
        GLES30.glEnableVertexAttribArray(previewTexCoordLocation);
        checkGlError("drawToVideo: glEnableVertexAttribArray");
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        checkGlError("drawToVideo: glActiveTexture");
        // The source is textures[1]. uTextureSize below is set to this preview's own width and
        // height, not to the size of textures[1].
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[1]);
        checkGlError("drawToVideo: glBindTexture");
        GLES30.glUniformMatrix4fv(previewTexMatrixLocation, 1, false, identityMatrix, 0);
        checkGlError("drawToVideo: glUniformMatrix4fv 1");
        GLES30.glUniformMatrix4fv(previewMvpLocation, 1, false, mvpMatrix, 0);
        checkGlError("drawToVideo: glUniformMatrix4fv 2");
        GLES30.glUniform2f(GLES30.glGetUniformLocation(previewProgram, "uTextureSize"), width, height);
        checkGlError("drawToPreview: glUniform2f");
        GLES30.glUniform1i(GLES30.glGetUniformLocation(previewProgram, "sTexture"), 1);
        checkGlError("drawToPreview: glUniform1i 2");

        if(PanelController.lutEnabled) {
            glUniformBlockBinding(previewProgram, previewLutBlockIndex, BINDING_LUT);
        }

        if(PanelController.zebraMode == 1) {
            GLES30.glUniform1f(GLES30.glGetUniformLocation(previewProgram, "mBottomLimit"), PanelController.zebraBottomLimit);
            checkGlError("drawToPreview: glUniform1i bottom");
            GLES30.glUniform1f(GLES30.glGetUniformLocation(previewProgram, "mTopLimit"), PanelController.zebraTopLimit);
            checkGlError("drawToPreview: glUniform1i top");
        }
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT | GLES30.GL_STENCIL_BUFFER_BIT);
        GLES30.glDrawElements(GLES30.GL_TRIANGLE_STRIP, 4, GLES30.GL_UNSIGNED_SHORT, indexBuffer);
        checkGlError("drawToVideo: glDrawElements");
        GLES30.glDisableVertexAttribArray(previewPositionLocation);
        checkGlError("drawToVideo: glDisableVertexAttribArray");
        GLES30.glDisableVertexAttribArray(previewTexCoordLocation);
        checkGlError("drawToVideo: glDisableVertexAttribArray");
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        checkGlError("drawToPreview: glBindTexture 0");
        // After this unbind, textures[2] holds the overlaid frame and is copied to the screen by
        // basicProgram.
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        checkGlError("drawToPreview: glBindTexture 456");

        // Вывод текстуры 2 на экран
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT | GLES30.GL_STENCIL_BUFFER_BIT);
        // The copy uses the same viewport as the preview draw, so textures[2] maps one texel to
        // one pixel.
        GLES30.glUseProgram(basicProgram);
        vertexBuffer.position(0);
        GLES30.glVertexAttribPointer(basicPositionLocation, 2,
                GLES30.GL_FLOAT, false, 8, vertexBuffer);
        checkGlError("drawToPreview: glVertexAttribPointer 1");
        GLES30.glEnableVertexAttribArray(basicPositionLocation);
        checkGlError("drawToPreview: glEnableVertexAttribArray 1");
        texCoordBufferAlt.position(0);
        GLES30.glVertexAttribPointer(basicTexCoordLocation, 2,
                GLES30.GL_FLOAT, false, 8, texCoordBufferAlt);
        checkGlError("drawToPreview: glVertexAttribPointer 2");
        GLES30.glEnableVertexAttribArray(basicTexCoordLocation);
        checkGlError("drawToPreview: glEnableVertexAttribArray 2");
        GLES30.glUniformMatrix4fv(basicTexMatrixLocation, 1, false, identityMatrix, 0);
        checkGlError("drawToPreview: glUniformMatrix4fv 1");
        GLES30.glUniformMatrix4fv(basicMvpLocation, 1, false, mvpMatrix, 0);
        checkGlError("drawToPreview: glUniformMatrix4fv 2");
        // textures[2] goes on unit 2, matching the sTexture value of 2 set below.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
        checkGlError("drawToPreview: glActiveTexture");
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[2]);
        checkGlError("drawToPreview: glBindTexture");
        GLES30.glUniform1i(GLES30.glGetUniformLocation(basicProgram, "sTexture"), 2);
        checkGlError("drawToPreview: glUniform1i 2");
        GLES30.glDrawElements(GLES30.GL_TRIANGLE_STRIP, 4, GLES30.GL_UNSIGNED_SHORT, indexBuffer);
        checkGlError("drawToPreview: glDrawArrays");
        GLES30.glDisableVertexAttribArray(basicPositionLocation);
        checkGlError("drawToPreview: glDisableVertexAttribArray 1");
        GLES30.glDisableVertexAttribArray(basicTexCoordLocation);
        checkGlError("drawToPreview: glDisableVertexAttribArray 2");
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        checkGlError("drawToPreview: glBindTexture 0");
    }

    /**
     * Preview variants use the render vertex stage with every flag off; since the flags are
     * ignored, the source is the same.
     */
    public final String buildDefaultVertexShader() {

        return buildVertexShader(false, false, false);
    }

    /**
     * Generates a sampler2D fragment shader that reads textures[1] and applies, in order, the LUT,
     * focus peaking and zebra stripes.
     */
    public final String buildPreviewFragmentShader(boolean enableLut, boolean enableFocus, boolean enableZebra) {

        // The preview shaders use mediump floats and lowp ints, the same as the render shaders.
        String precision = "mediump";
        String fragShaderSrc = "#version 310 es\n" +
                "precision " + precision + " float;\n" +
                "precision lowp int;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform vec2 uTextureSize;\n";
        // lutPointCount is baked into the source as the index scale, and a quarter of it as the
        // array size: four points to a vec4, since a float array in a block takes 16 bytes an
        // entry. Changing it requires the preview programs to be rebuilt and uniformBuffers[3] to
        // be reallocated.
        if(enableLut) fragShaderSrc+=
                "layout(std140) uniform lutBlock {\n" +
                "    vec4 lutpoints["+PanelController.lutPointCount / 4+"];\n" +
                "};\n";
        // These are declared only in zebra variants, so their locations are -1 in other variants
        // and the glUniform1f calls have no effect there.
        if(enableZebra) fragShaderSrc+= "uniform float mBottomLimit;\n";
        if(enableZebra) fragShaderSrc+= "uniform float mTopLimit;\n";
        // The four coordinate globals are scratch values for focus.
        fragShaderSrc += "in vec2 vTextureCoord;\n" +
                "out vec4 outColor;\n" +
                "vec2 topLeftCoord;\n" +
                "vec2 topRightCoord;\n" +
                "vec2 bottomLeftCoord;\n" +
                "vec2 bottomRightCoord;\n\n";
        fragShaderSrc += "const vec3 luminance = vec3(0.2126, 0.7152, 0.0722);\n";
        // Each channel indexes the table separately and adds the value it finds. With 256 points,
        // red 0.5 gives index 128, read as lutpoints[32][0]. main caps channels at 0.999, so 0.999
        // × 256 → 255 stays inside the table.
        if(enableLut)
            fragShaderSrc+= "vec4 getLutValue(vec4 pixel){\n" +
                    "    vec3 xyz = clamp(pixel.xyz,0.0,1.0);\n" +
                    "    int xi = int(xyz.x*"+PanelController.lutPointCount+".0);\n" +
                    "    int yi = int(xyz.y*"+PanelController.lutPointCount+".0);\n" +
                    "    int zi = int(xyz.z*"+PanelController.lutPointCount+".0);\n" +
                    "    return vec4(clamp(pixel.xyz+vec3(lutpoints[xi/4][xi%4],lutpoints[yi/4][yi%4],lutpoints[zi/4][zi%4]),0.0,1.09),1.0);\n" +
                    "}\n";
        // Stripe brightness is the largest channel × 1.01, and stripes follow diagonals with a
        // 0.02 period in texture space. Pixels at or above mTopLimit − 0.0005 get the over
        // stripes, weighted by (lumin − 0.6) × 2; pixels below mBottomLimit + 0.0005 get the under
        // stripes, weighted by (0.1 − lumin) × 2. Example: lumin 0.99 with mTopLimit 0.95 uses
        // weight 0.78.
        if(enableZebra)
            fragShaderSrc+= "#define redColor   vec4(1.0, 0.6, 0.0, 0.8)\n" +
                    "#define blueColor  vec4(0.0, 1.0, 1.0, 0.8)\n" +
                    "\n" +
                    "vec4 zebraStripes(vec4 pixel) {\n" +
                    "\n" +
                    "    float lumin = max(max(pixel.r,pixel.g),pixel.b)*1.01;" +
                    "    float over = mod(-vTextureCoord.x-vTextureCoord.y,0.020);\n" +
                    "    float under = mod(vTextureCoord.x+vTextureCoord.y,0.020);\n" +
                    "\n" +
                    "    vec4 overPixel = mix(pixel, redColor, step(0.0075, over));\n" +
                    "    vec4 underPixel = mix(pixel, blueColor, step(0.0075, under));\n" +
                    "\n" +
                    "    overPixel = mix(pixel, overPixel, (lumin - 0.6)*2.0);\n" +
                    "    underPixel = mix(pixel, underPixel, (0.1-lumin)*2.0);\n" +
                    "\n" +
                    "    vec4 overColor = mix(pixel, overPixel, step(mTopLimit-0.0005, lumin));\n" +
                    "    vec4 underColor = mix(underPixel, overColor, step(mBottomLimit+0.0005, lumin));\n" +
                    "\n" +
                    "    return underColor;\n" +
                    "}\n";
        // Edge contrast is the summed luma difference across both diagonals 1.5 pixels away,
        // scaled to 0..1. Diffs of 0.2 and 0.05 give 0.25, which leaves the pixel unchanged; a
        // single diff of 0.3 gives 0.3, which is above 0.275 and marks the pixel. Marked pixels
        // with luma at most 0.3 take the b colour, the others the y colour.
        if(enableFocus) fragShaderSrc+= "vec4 focus(vec4 color) {\n" +
                "\n" +
                "topLeftCoord = (vTextureCoord + vec2(-1.5, -1.5)/uTextureSize);\n" +
                "topRightCoord = (vTextureCoord + vec2(-1.5, 1.5)/uTextureSize);\n" +
                "bottomLeftCoord = (vTextureCoord + vec2(1.5, -1.5)/uTextureSize);\n" +
                "bottomRightCoord = (vTextureCoord + vec2(1.5, 1.5)/uTextureSize);" +
                "    lowp float tlColor = dot(texture(sTexture, topLeftCoord).xyz,luminance);\n" +
                "    lowp float trColor = dot(texture(sTexture, topRightCoord).xyz,luminance);\n" +
                "    lowp float blColor = dot(texture(sTexture, bottomLeftCoord).xyz,luminance);\n" +
                "    lowp float brColor = dot(texture(sTexture, bottomRightCoord).xyz,luminance);\n" +
                "\n" +
                "    lowp float contrast = min(1.3, 1.3*length(tlColor - brColor) + 1.3*length(trColor - blColor))/1.3;\n" +
                "\n" +
                "    vec4 y = mix(vec4(0.9,0.96,0.0,1.0), color, step(contrast,0.275));\n" +
                "    vec4 b = mix(vec4(0.0,0.0,0.96,1.0), color, step(contrast,0.275));\n" +
                "\n" +
                "    return mix(y,b,step(dot(color.xyz,luminance),0.3));\n" +
                "}\n";
        // The neighbours that focus compares are read from sTexture without the LUT, while the
        // dark-or-bright choice uses the colour after the LUT.
        fragShaderSrc+= "void main() {\n" +
                "    vec4 color = clamp(texture(sTexture, vTextureCoord),0.001,0.999);\n";
        if(enableLut) fragShaderSrc+= "  color = getLutValue(color);\n";
        if(enableFocus) fragShaderSrc+= "   color = focus(color);\n";
        if(enableZebra) fragShaderSrc+= "   color = zebraStripes(color);\n";
        fragShaderSrc+= "   outColor = color;\n" +
                "}";
        return fragShaderSrc;
    }

    public boolean isCallbackEnabled() {
        return this.callbackEnabled;
    }

    /**
     * Only the LUT switch is considered here, and this never returns a focus or zebra variant, so
     * the capture paths read the frame without overlays.
     */
    public final int selectPreviewProgram() {
        if(PanelController.lutEnabled) {
            return previewLutProgram;
        } else {
            return previewPlainProgram;
        }
    }

    /**
     * Each of the three switches picks one flag. For example, LUT on, focus on and zebraMode 0
     * returns previewLutFocusProgram.
     */
    public final int selectOverlayProgram() {
        if(PanelController.lutEnabled) {
            if(PanelController.focusPeakingEnabled && PanelController.zebraMode > 0) {
                return previewAllProgram;
            } else {
                if (PanelController.focusPeakingEnabled) {
                    return previewLutFocusProgram;
                }
                if (PanelController.zebraMode > 0) {
                    return previewLutZebraProgram;
                }
                return previewLutProgram;
            }
        } else {
            if(PanelController.focusPeakingEnabled) {
                if (PanelController.zebraMode > 0) {
                    return previewFocusZebraProgram;
                }
                return previewFocusProgram;
            }
            if (PanelController.zebraMode > 0) {
                return previewZebraProgram;
            }
            return previewPlainProgram;
        }
    }

    /**
     * Maps mode and two PanelController switches to the variant built with the matching flags.
     * mode > 0 adds denoise, logEnabled adds the log block, and imageExtrasEnabled adds the
     * processing blocks. For example, mode 1 with neither switch returns denoiseRenderProgram, which
     * is built with denoise only.
     */
    public final int selectMainProgram() {
        if(mode > 0) {
            if(PanelController.imageExtrasEnabled && PanelController.logEnabled) {
                return renderAllProgram;
            } else {
                if (PanelController.logEnabled) {
                    return denoiseLogRenderProgram;
                }
                if (PanelController.imageExtrasEnabled) {
                    return denoiseImageRenderProgram;
                }
                return denoiseRenderProgram;
            }
        } else {
            if(PanelController.logEnabled) {
                if (PanelController.imageExtrasEnabled) {
                    return logImageRenderProgram;
                }
                return logRenderProgram;
            }
            if (PanelController.imageExtrasEnabled) {
                return imageRenderProgram;
            }
            return plainRenderProgram;
        }
    }

    /**
     * Must run on the GL thread with the context current. It deletes all 18 programs and every
     * texture, framebuffer and buffer, and the program fields become -1. The renderer cannot draw
     * again until programs and buffers are recreated.
     */
    public void releasePrograms() {
        // Force-clear all GL data
        GLES30.glDeleteProgram(previewAllProgram);
        previewAllProgram = -1;
        GLES30.glDeleteProgram(renderAllProgram);
        renderAllProgram = -1;
        GLES30.glDeleteProgram(denoiseRenderProgram);
        denoiseRenderProgram = -1;
        GLES30.glDeleteProgram(imageRenderProgram);
        imageRenderProgram = -1;
        GLES30.glDeleteProgram(logRenderProgram);
        logRenderProgram = -1;
        GLES30.glDeleteProgram(logImageRenderProgram);
        logImageRenderProgram = -1;
        GLES30.glDeleteProgram(denoiseLogRenderProgram);
        denoiseLogRenderProgram = -1;
        GLES30.glDeleteProgram(denoiseImageRenderProgram);
        denoiseImageRenderProgram = -1;
        GLES30.glDeleteProgram(plainRenderProgram);
        plainRenderProgram = -1;
        GLES30.glDeleteProgram(previewLutProgram);
        previewLutProgram = -1;
        GLES30.glDeleteProgram(previewFocusProgram);
        previewFocusProgram = -1;
        GLES30.glDeleteProgram(previewZebraProgram);
        previewZebraProgram = -1;
        GLES30.glDeleteProgram(previewLutFocusProgram);
        previewLutFocusProgram = -1;
        GLES30.glDeleteProgram(previewLutZebraProgram);
        previewLutZebraProgram = -1;
        GLES30.glDeleteProgram(previewFocusZebraProgram);
        previewFocusZebraProgram = -1;
        GLES30.glDeleteProgram(previewPlainProgram);
        previewPlainProgram = -1;
        GLES30.glDeleteProgram(basicProgram);
        basicProgram = -1;
        GLES30.glDeleteProgram(extBasicProgram);
        extBasicProgram = -1;
        // These two only point at variants that were already deleted above, so they are reset
        // without a separate glDeleteProgram.
        renderProgram = -1;
        previewProgram = -1;
        GLES30.glDeleteTextures(4, textures, 0);
        GLES30.glDeleteFramebuffers(3, framebuffers, 0);
        GLES30.glDeleteBuffers(2, pixelBuffers, 0);
        GLES30.glDeleteBuffers(2, previewPixelBuffers, 0);
        GLES30.glDeleteBuffers(4, uniformBuffers, 0);
    }

    /**
     * Захват текущего кадра в уменьшенную текстуру и чтение его пикселей
     * через два чередующихся пиксельных буфера. Прочитанный кадр передаётся
     * в фоновый поток для построения гистограммы.
     */
    public void captureFrame() {
        // и тогда только заходим и делается текущий кадр
        if (handler != null) {
            // The capture works at previewSize, 192×108, whatever the size of the screen pass.
            GLES30.glViewport(0, 0, previewSize.getWidth(), previewSize.getHeight());
            checkGlError("renderRecPreview: glViewport)");
            // framebuffers[2] has textures[3] attached, so the recording preview's framebuffers[1]
            // keeps textures[2].
            glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[2]);
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                    GL_TEXTURE_2D, textures[3], 0);

            // glClear is not limited by the viewport, so it covers all of textures[3].
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT | GLES30.GL_STENCIL_BUFFER_BIT);
            GLES30.glClearColor(0f, clearGreen, 0f, 1f);
            GLES30.glViewport(0, 0, previewSize.getWidth(), previewSize.getHeight());
            // The LUT-only or plain variant is chosen here, so overlays never reach the histogram.
            bindPreviewProgram();
            GLES30.glUseProgram(this.previewProgram);

            checkGlError("drawToVideo: glUseProgram(rProgram)");

            vertexBuffer.position(0);
            GLES30.glVertexAttribPointer(previewPositionLocation, 2,
                    GLES30.GL_FLOAT, false, 8, vertexBuffer);
            checkGlError("drawToVideo: glVertexAttribPointer");
            GLES30.glEnableVertexAttribArray(previewPositionLocation);
            checkGlError("drawToVideo: glEnableVertexAttribArray");
            // Unflipped coordinates are used, so setFlip has no effect on the captured frame.
            texCoordBufferAlt.position(0);
            GLES30.glVertexAttribPointer(previewTexCoordLocation, 2,
                    GLES30.GL_FLOAT, false, 8, texCoordBufferAlt);
            checkGlError("drawToVideo: glVertexAttribPointer");
            GLES30.glEnableVertexAttribArray(previewTexCoordLocation);
            checkGlError("drawToVideo: glEnableVertexAttribArray");
            // Samples textures[1] as the last renderFrame or drawFrame left it.
            GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
            checkGlError("drawToVideo: glActiveTexture");
            //Bind the texture
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[1]);
            checkGlError("drawToVideo: glBindTexture");
            GLES30.glUniformMatrix4fv(previewTexMatrixLocation, 1, false, identityMatrix, 0);
            checkGlError("drawToPreview: glUniformMatrix4fv 1");

            GLES30.glUniformMatrix4fv(previewMvpLocation, 1, false, mvpMatrix, 0);
            checkGlError("drawToPreview: glUniformMatrix4fv 2");
            if(this.previewProgram == previewLutProgram) {
                int textureSizeLocation = GLES30.glGetUniformLocation(this.previewProgram, "uTextureSize");
                GLES30.glUniform2f(textureSizeLocation, previewSize.getWidth(), previewSize.getHeight());
                checkGlError("drawToPreview: glUniform2f");
            }
            // Sampler uniform (converted_texture as SAMPLER_2D)
            GLES30.glUniform1i(GLES30.glGetUniformLocation(this.previewProgram, "sTexture"), 1);
            checkGlError("drawToPreview: glUniform1i 2");

            // The LUT block is rebound from the index stored for the selected variant, the same
            // rule as in renderFrame.
            if(PanelController.lutEnabled) {
                glUniformBlockBinding(previewProgram, previewLutBlockIndex, BINDING_LUT);
            }

            GLES30.glDrawElements(GLES30.GL_TRIANGLE_STRIP, 4, GLES30.GL_UNSIGNED_SHORT, indexBuffer);
            checkGlError("drawToVideo: glDrawElements");

            // first of pbos, write pixels
            glBindBuffer(GL_PIXEL_PACK_BUFFER, pixelBuffers[readIndex]);

            // With a pack buffer bound, the final 0 is a byte offset into it, and the read does
            // not copy the pixels into client memory during this call. The source is textures[3]
            // through framebuffers[2].
            glReadPixels(0, 0, previewSize.getWidth(), previewSize.getHeight(), GL_RGBA, GL_UNSIGNED_BYTE, 0);

            // The first capture only starts a read, then restores the default framebuffer and
            // swaps the indices so that the next call maps this buffer.
            if(firstFrame) {
                GLES30.glDisableVertexAttribArray(previewPositionLocation);
                checkGlError("drawToVideo: glDisableVertexAttribArray");
                GLES30.glDisableVertexAttribArray(previewTexCoordLocation);
                checkGlError("drawToVideo: glDisableVertexAttribArray");
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
                checkGlError("drawToPreview: glBindTexture 0");
                glBindFramebuffer(GL_FRAMEBUFFER, 0);
                glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);
                readIndex = (readIndex + 1) % 2;
                writeIndex = (writeIndex + 1) % 2;
                firstFrame = false;
                return;
            }

            // second write buffer and handling of all its data
            glBindBuffer(GL_PIXEL_PACK_BUFFER, pixelBuffers[writeIndex]);
            // Stays null unless callbacks are enabled; in that case the data read into this buffer
            // is never used.
            ByteBuffer buffer = null;
            // Mapping 82,944 bytes for reading waits until the read started on the previous call
            // has finished in that buffer.
            if(callbackEnabled && handler != null) {
                ByteBuffer mapped = (ByteBuffer)glMapBufferRange(GL_PIXEL_PACK_BUFFER, 0, previewSize.getWidth() * previewSize.getHeight() * 4, GL_MAP_READ_BIT);
                // The task reads a copy, since the mapping ends with the unmap below.
                buffer = mapped == null ? null : ByteBuffer.allocate(mapped.remaining()).put(mapped);
                // The posted task runs on the handler thread and skips its work if the buffer
                // reference is cleared before it runs.
                handler.post(new HistogramTask(buffer, this.listenerRef));
                // Unmapping returns the buffer to GL so the next read into it can go ahead.
                glUnmapBuffer(GL_PIXEL_PACK_BUFFER);
            }
            glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);

            // Unlike the first-frame path, this path leaves framebuffers[2] bound with a 192×108
            // viewport, so the next pass must bind its own target and viewport, as renderFrame
            // does.
            GLES30.glDisableVertexAttribArray(previewPositionLocation);
            checkGlError("drawToVideo: glDisableVertexAttribArray");
            GLES30.glDisableVertexAttribArray(previewTexCoordLocation);
            checkGlError("drawToVideo: glDisableVertexAttribArray");
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
            checkGlError("drawToPreview: glBindTexture 0");

            // Swap the pixel buffers index
            readIndex = (readIndex + 1) % 2;
            // After the swap, the buffer just read into becomes the one mapped on the next call.
            writeIndex = (writeIndex + 1) % 2;
        }
    }

    /**
     * These are the same steps as captureFrame, also drawing through framebuffers[2], which has
     * textures[3] attached. It shares pixelBuffers, readIndex, writeIndex and firstFrame with
     * captureFrame, so calls to either method advance the same ping-pong pair.
     */
    public void captureFrameSecond() {
        if (handler != null) {

            // Same target as captureFrame: textures[3] through framebuffers[2].
            glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[2]);
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                    GL_TEXTURE_2D, textures[3], 0);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT | GLES30.GL_STENCIL_BUFFER_BIT);
            GLES30.glClearColor(0f, clearGreen, 0f, 1f);
            // Setting the viewport after the clear still covers the whole texture, because glClear
            // ignores the viewport.
            GLES30.glViewport(0, 0, previewSize.getWidth(), previewSize.getHeight());
            bindPreviewProgram();
            GLES30.glUseProgram(this.previewProgram);

            checkGlError("drawToVideo: glUseProgram(rProgram)");
            vertexBuffer.position(0);
            GLES30.glVertexAttribPointer(previewPositionLocation, 2,
                    GLES30.GL_FLOAT, false, 8, vertexBuffer);
            checkGlError("drawToVideo: glVertexAttribPointer");
            GLES30.glEnableVertexAttribArray(previewPositionLocation);
            checkGlError("drawToVideo: glEnableVertexAttribArray");
            texCoordBufferAlt.position(0);
            GLES30.glVertexAttribPointer(previewTexCoordLocation, 2,
                    GLES30.GL_FLOAT, false, 8, texCoordBufferAlt);
            checkGlError("drawToVideo: glVertexAttribPointer");
            GLES30.glEnableVertexAttribArray(previewTexCoordLocation);
            checkGlError("drawToVideo: glEnableVertexAttribArray");
            GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
            checkGlError("drawToVideo: glActiveTexture");
            //Bind the texture
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[1]);
            checkGlError("drawToVideo: glBindTexture");
            GLES30.glUniformMatrix4fv(previewTexMatrixLocation, 1, false, identityMatrix, 0);
            checkGlError("drawToPreview: glUniformMatrix4fv 1");
            GLES30.glUniformMatrix4fv(previewMvpLocation, 1, false, mvpMatrix, 0);
            checkGlError("drawToPreview: glUniformMatrix4fv 2");
            if(this.previewProgram == previewLutProgram) {
                int textureSizeLocation = GLES30.glGetUniformLocation(this.previewProgram, "uTextureSize");
                GLES30.glUniform2f(textureSizeLocation, previewSize.getWidth(), previewSize.getHeight());
                checkGlError("drawToPreview: glUniform2f");
            }
            // Sampler uniform (converted_texture as SAMPLER_2D)
            GLES30.glUniform1i(GLES30.glGetUniformLocation(this.previewProgram, "sTexture"), 1);
            checkGlError("drawToPreview: glUniform1i 2");

            if(PanelController.lutEnabled) {
                glUniformBlockBinding(previewProgram, previewLutBlockIndex, BINDING_LUT);
            }

            GLES30.glDrawElements(GLES30.GL_TRIANGLE_STRIP, 4, GLES30.GL_UNSIGNED_SHORT, indexBuffer);
            checkGlError("drawToVideo: glDrawElements");

            // first of pbos, write pixels
            glBindBuffer(GL_PIXEL_PACK_BUFFER, pixelBuffers[readIndex]);

            // Like captureFrame, this starts an asynchronous read into pixelBuffers[readIndex];
            // because the index fields are shared, alternating calls to the two methods still use
            // the buffers in turn.
            glReadPixels(0, 0, previewSize.getWidth(), previewSize.getHeight(), GL_RGBA, GL_UNSIGNED_BYTE, 0);

            if(firstFrame) {
                GLES30.glDisableVertexAttribArray(previewPositionLocation);
                checkGlError("drawToVideo: glDisableVertexAttribArray");
                GLES30.glDisableVertexAttribArray(previewTexCoordLocation);
                checkGlError("drawToVideo: glDisableVertexAttribArray");
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
                checkGlError("drawToPreview: glBindTexture 0");
                glBindFramebuffer(GL_FRAMEBUFFER, 0);
                glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);
                readIndex = (readIndex + 1) % 2;
                writeIndex = (writeIndex + 1) % 2;
                firstFrame = false;
                return;
            }

            glBindBuffer(GL_PIXEL_PACK_BUFFER, pixelBuffers[writeIndex]);
            ByteBuffer buffer = null;
            if(callbackEnabled && handler != null) {
                // The mapped buffer holds the frame read on the previous call, whichever of the
                // two capture methods made it.
                ByteBuffer mapped = (ByteBuffer)glMapBufferRange(GL_PIXEL_PACK_BUFFER, 0, previewSize.getWidth() * previewSize.getHeight() * 4, GL_MAP_READ_BIT);
                // The task reads a copy, since the mapping ends with the unmap below.
                buffer = mapped == null ? null : ByteBuffer.allocate(mapped.remaining()).put(mapped);
                handler.post(new HistogramTask(buffer, this.listenerRef));
                glUnmapBuffer(GL_PIXEL_PACK_BUFFER);
            }
            glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);

            GLES30.glDisableVertexAttribArray(previewPositionLocation);
            checkGlError("drawToVideo: glDisableVertexAttribArray");
            GLES30.glDisableVertexAttribArray(previewTexCoordLocation);
            checkGlError("drawToVideo: glDisableVertexAttribArray");
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
            checkGlError("drawToPreview: glBindTexture 0");

            // Swap the pixel buffers index
            readIndex = (readIndex + 1) % 2;
            writeIndex = (writeIndex + 1) % 2;
        }
    }

    /**
     * Copies the locations of the LUT or plain variant into the preview* fields.
     * bindOverlayProgram writes the same fields, so each draw path calls its binder right before
     * it draws.
     */
    public final void bindPreviewProgram() {
        previewProgram = selectPreviewProgram();
        previewMvpLocation = locations.getMvpLocation(previewProgram);
        previewTexMatrixLocation = locations.getTexMatrixLocation(previewProgram);
        previewPositionLocation = locations.getPositionLocation(previewProgram);
        previewTexCoordLocation = locations.getTexCoordLocation(previewProgram);
        previewLutBlockIndex = locations.getLutBlockIndex(previewProgram);
    }

    /**
     * Picks the overlay variant and copies its locations, overwriting anything bindPreviewProgram
     * set.
     */
    public final void bindOverlayProgram() {
        previewProgram = selectOverlayProgram();
        previewMvpLocation = locations.getMvpLocation(previewProgram);
        previewTexMatrixLocation = locations.getTexMatrixLocation(previewProgram);
        previewPositionLocation = locations.getPositionLocation(previewProgram);
        previewTexCoordLocation = locations.getTexCoordLocation(previewProgram);
        previewLutBlockIndex = locations.getLutBlockIndex(previewProgram);
    }

    /**
     * Picks the render variant and copies its locations and three block indices; drawFrame relies
     * on whatever this last selected.
     */
    public final void bindMainProgram() {
        renderProgram = selectMainProgram();
        renderMvpLocation = locations.getMvpLocation(renderProgram);
        renderTexMatrixLocation = locations.getTexMatrixLocation(renderProgram);
        renderPositionLocation = locations.getPositionLocation(renderProgram);
        renderTexCoordLocation = locations.getTexCoordLocation(renderProgram);
        logBlockIndex = locations.getLogBlockIndex(renderProgram);
        floatBlockIndex = locations.getFloatBlockIndex(renderProgram);
        intBlockIndex = locations.getIntBlockIndex(renderProgram);
    }

    /**
     * Does nothing while a thread already exists, so repeated calls keep one thread and one
     * handler.
     */
    public void startRenderThread() {
        if (renderThread == null) {
            renderThread = new HandlerThread("RendererBackgroundThread");
            renderThread.start();
            handler = new Handler(renderThread.getLooper());
        }
    }

    /**
     * Clears the callback flag and handler before joining, so captureFrame stops posting. Queued
     * tasks are removed, so join waits only for a task that is already running; the calling thread
     * blocks until then.
     */
    public void stopRenderThread() {
        callbackEnabled = false;
        // Remove pending callbacks and stop the thread
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        if (renderThread != null) {
            renderThread.quitSafely();
            try {
                // An interrupt is only printed, and renderThread is set to null whether or not the
                // join finished.
                renderThread.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        renderThread = null;
    }

    /**
     * Turning callbacks on starts the thread if needed; turning them off stops the thread and
     * drops any histograms still queued.
     */
    public void setCallbackEnabled(boolean callbackEnabled) {
        this.callbackEnabled = callbackEnabled;
        if(callbackEnabled) {
            startRenderThread();
        } else {
            stopRenderThread();
        }
    }

    /**
     * One task is created per captured frame, so its bins start at zero and are filled once.
     */
    public final static class HistogramTask implements Runnable {
        public final WeakReference<ByteBuffer> bufferRef;
        public final WeakReference<VisualizerView> listener;
        public final int[] baseBins = new int[64];
        /**
         * There are 64 bins per channel, each covering four 8-bit values.
         */
        public final int[] redBins = new int[64];
        public final int[] greenBins = new int[64];
        public final int[] blueBins = new int[64];

        @Override
        public void run() {
            // Returns without work if the buffer reference has been cleared.
            ByteBuffer buffer = bufferRef.get();
            if(buffer != null) {
                // Simple read
                buffer.rewind();
                Arrays.fill(baseBins, 1);
                int r, g, b;
                // Each pixel takes four bytes. The buffer size, 192 × 108 × 4, is a multiple of
                // four, so the four reads never run past the end.
                while (buffer.hasRemaining()) {
                    // RGBA: альфа-канал пропускается
                    r = buffer.get() & 0xFF;
                    g = buffer.get() & 0xFF;
                    b = buffer.get() & 0xFF;
                    buffer.get();
                    // 64 корзины по 4 значения яркости
                    int ri = (int) Math.floor(r/4f);
                    int gi = (int) Math.floor(g/4f);
                    int bi = (int) Math.floor(b/4f);
                    redBins[ri]++;
                    greenBins[gi]++;
                    blueBins[bi]++;
                }
                // Only position and limit are reset; the bytes themselves stay in the buffer.
                buffer.clear();
                VisualizerView view = listener.get();
                // Runs on the renderer's background thread. The view receives values only while
                // its own renderThread is set, and drawSpectrum is then called on that thread
                // object.
                if(view != null && view.renderThread != null) {
                    view.setValues(redBins, greenBins, blueBins);
                    view.renderThread.drawSpectrum();
                }
            }
        }
        /**
         * The buffer is held only through a new WeakReference, which run checks before it reads
         * anything.
         */
        public HistogramTask(ByteBuffer buffer, WeakReference<VisualizerView> listener) {
            this.listener = listener;
            this.bufferRef = new WeakReference<>(buffer);
        }
    }

}
