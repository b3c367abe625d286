/*
 * Drives a 400 by 500 fingerprint scanner through command packets and reply headers, in two
 * capture modes that share one frame queue and a set of volatile flags. startCapture puts the
 * device into its capture loop, takes one received frame as the starting background, then starts a
 * receiver thread: CaptureThread for a single capture or StreamThread for streaming. Each receiver
 * requests a normal and an auxiliary frame per round and pushes them as one FrameData. The
 * processor thread it starts (BackgroundProcessor or PreviewThread) pops frames, updates the
 * synthesized background, checks correlation with the previous frame, preprocesses the image and
 * passes it to the listener through notifyCapture. Clearing streaming or previewing ends a
 * receiver, which then sends the stop command and clears capturing, and the processors stop on
 * capturing, processing or running.
 */
package app.quanonix.slim;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.suprema.IQuanoNixDevice;
import com.suprema.IQuanoNixDevice.CaptureOption;
import com.suprema.IQuanoNixDevice.ErrorCode;
import com.suprema.IQuanoNixDevice.FingerState;
import com.suprema.IQuanoNixDevice.TemplateData;
import com.suprema.android.QuanoNixJni;
import com.suprema.devices.QuanoNixJniCommon;

import app.quanonix.CaptureListener;
import app.quanonix.command.CommandDetail;
import app.quanonix.command.CommandType;
import app.quanonix.command.DeviceCommand;
import app.quanonix.command.PacketCommand;
import app.quanonix.packet.Packet;
import app.quanonix.util.DebugLog;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/**
 * QuanoNix Slim 3 장치 구현 클래스
 */
public class QuanoNixSlim3Device extends BaseCaptureDevice {

    /**
     * Stored as the device name in setDeviceInfo and used as the log tag when encoding fails.
     */
    public final String DEVICE_NAME = "QuanoNix Slim 3";

    public final String ACTION_USB_PERMISSION = "com.suprema.USB_PERMISSION";

    /**
     * A frame is 400 by 500 pixels of one byte each, 200000 bytes, so the buffer sizes below hold
     * exactly one frame.
     */
    public final int IMAGE_WIDTH = 400;
    public final int IMAGE_HEIGHT = 500;

    public final int BUFFER_SIZE = 200000;
    public final int IMG_BUFFER_SIZE = 200000;

    // 인터페이스 비활성화 및 활성화 상태 코드
    public final int IDLE_STATE = 0;
    public final int ACTIVE_STATE = 1;

    // 큐에 쌓이는 프레임 정보
    public class FrameData {
        /**
         * One receiver round: the normal frame and its header in image and imageInfo, and the
         * auxiliary frame and its header in previewImage and previewInfo.
         */
        public byte[] image;
        public byte[] previewImage;

        public Packet.ImageFrame imageInfo;
        public Packet.ImageFrame previewInfo;

        /**
         * Times from System.currentTimeMillis: startTime before the normal request, captureTime
         * after it, endTime after the auxiliary frame, and processedTime after preprocessing.
         */
        public long startTime;
        public long captureTime;
        public long endTime;
        public long processedTime;

        /**
         * Counts rounds from 0 within one receiver thread.
         */
        public int index;

        /**
         * CaptureThread sets it when its finger test passes and StreamThread whenever the normal
         * frame's fingerLevel is above 1; the processors choose their preprocessing parameters
         * from it.
         */
        public boolean fingerOn = false;
    }

    // 용량을 넘으면 오래된 프레임부터 버리는 큐
    public class FrameQueue {
        public Queue<FrameData> frames;
        public int capacity;

        /**
         * The default of 10 applies only until setCapacity is called; the device's constructor
         * lowers it to 1.
         */
        public FrameQueue() {
            capacity = 10;
            frames = new LinkedList<FrameData>();
        }

        public void clear() {
            frames.clear();
        }

        public void setCapacity(int cap) {
            capacity = cap;
        }

        /**
         * Oldest frames are dropped first, e.g. with capacity 1 and frame 4 waiting, pushing frame
         * 5 discards frame 4. Capacity must be at least 1, because with 0 an empty queue still
         * satisfies size >= capacity and the loop does not end.
         */
        public void push(FrameData fd) {
            while(frames.size() >= capacity) frames.poll();
            frames.offer(fd);
        }

        public boolean isEmpty() {
            return frames.isEmpty();
        }

        /**
         * Returns null when the queue is empty; callers hold the frameQueue lock around push and
         * pop.
         */
        public FrameData pop() {
            return frames.poll();
        }

    }

    // 캡처 관련 플래그
    public volatile boolean capturing = false; // 캡처 진행 여부
    /**
     * captureAsync sets it before the threads start; CaptureThread clears it once a finger frame
     * is found, and resetFlags clears it on abort.
     */
    public volatile boolean streaming = false; // 단일 캡처 수신 스레드 실행 여부
    public volatile boolean processing = false; // 단일 캡처 이미지 처리 스레드 실행 여부
    /**
     * beginCapture sets it and resetFlags clears it; StreamThread also stops on its own timeout
     * while it is still true.
     */
    public volatile boolean previewing = false; // 스트리밍 수신 스레드 실행 여부
    public volatile boolean running = false; // 스트리밍 이미지 처리 스레드 실행 여부

    // 현재 설정된 캡처 콜백 인터페이스
    public CaptureListener listener;

    /**
     * startCapture fills it from the first received frame, then SynthBGGet rewrites it in every
     * processor round; both processors use this same array.
     */
    public byte[] backgroundBuffer = new byte[BUFFER_SIZE];
    /**
     * The last delivered image sits in the first 200000 bytes; the array is 204096 bytes long and
     * getCaptureImageAsRAW_8 returns it whole.
     */
    public byte[] captureImage = new byte[IMG_BUFFER_SIZE + 4096];
    public final byte[] capturedBuffer = new byte[IMG_BUFFER_SIZE];

    /**
     * Hand-off between a receiver and its processor; push and pop are done while holding the lock
     * on this object.
     */
    public FrameQueue frameQueue;

    public long lastCaptureTime;

    public QuanoNixSlim3Device() {
        frameQueue = new FrameQueue();
        // With capacity 1 a push replaces any frame not yet popped, so a processor that falls
        // behind takes the newest frame and skips the rest.
        frameQueue.setCapacity(1);
    }

    // 이미지 버퍼를 앞뒤로 뒤집음
    @Override
    public void flipImageVertically() {
        // Byte i takes the byte at 199999 - i, so pixel (row r, column c) ends at (499 - r, 399 -
        // c). The copy goes through a temporary array because reading and writing captureImage in
        // one pass would read bytes already overwritten.
        byte[] tmpImage = new byte[getImageHeight() * getImageWidth()];
        for (int i = 0; i < getImageHeight() * getImageWidth(); i++) {
            tmpImage[i] = captureImage[getImageHeight() * getImageWidth() - 1 - i];
        }
        System.arraycopy(tmpImage, 0, captureImage, 0, getImageHeight() * getImageWidth());
    }

    @Override
    public int setDeviceInfo(int i) {
        this.deviceInfo.deviceName = DEVICE_NAME;
        this.deviceInfo.deviceSN = "N/A";
        this.deviceInfo.versionSDK = sdkVersion;
        this.deviceInfo.scannerType = IQuanoNixDevice.ScannerType.QUANONIX_SLIM3;

        // Queries the device mode and switches a factory-mode device to user mode before
        // returning.
        showDeviceMode();

        // 1 is returned whatever the mode query or the switch reported.
        return 1;
    }

    @Override
    public int getBufferSize() {
        return BUFFER_SIZE;
    }

    @Override
    public boolean clearCaptureImageBuffer() {
        if (isCaptured) {
            // The fill covers the image, the buffer's first BUFFER_SIZE bytes. Nothing is
            // cleared and false is returned when no image is captured.
            Arrays.fill(captureImage, 0, BUFFER_SIZE, (byte) 0xFF);
            isCaptured = false;
            DebugLog.debug("set isCaptured false(UFA_ClearCaptureImageBuffer)");
            return true;
        }
        return false;
    }

    @Override
    public byte[] getCapturedBuffer(IQuanoNixDevice.ImageOptions option) {
        return null;
    }

    @Override
    public boolean isCapturing() {
        return capturing;
    }

    @Override
    public int abortCapturing() {
        // Clears streaming and previewing, so a running receiver leaves its loop after its current
        // round, sends the stop command and clears capturing; it does not wait for that, so
        // isCapturing can still be true on return.
        return resetFlags().value();
    }

    // 단일 캡처용 프레임 수신 스레드
    public class CaptureThread implements Runnable {

        public int index = 0;
        public int retryCount = 0;

        /**
         * Indexed by the base class's sensitivity, which must be 0 to 7. The finger test needs
         * fingerCount above DIV[sensitivity] + 2, e.g. sensitivity 0 needs 8 counted frames and
         * sensitivity 7 needs 5.
         */
        public int[] DIV = new int[] {
            5, 4, 4, 3, 3,
            3, 2, 2 
        };
        public int[] GAIN = new int[] {
            200, 180, 160, 140, 120,
            100, 80, 60
        };

        @Override
        public void run() {
            // 지문 이미지를 위한 버퍼들
            byte[] fpData; // 일반 프레임 데이터
            byte[] previewData; // 보조 프레임 데이터
            Packet.ImageFrame fpInfo; // 일반 프레임 정보
            Packet.ImageFrame previewInfo; // 보조 프레임 정보

            // The processor is started before the first request; it ends by itself once a finger
            // frame is processed, or once capturing is cleared with the queue empty.
            new Thread(new BackgroundProcessor()).start();

            int frameIndex = 0;
            int fingerCount = 0;

            while (streaming) {

                // Fresh buffers each round, because a pushed FrameData keeps references to them
                // while the processor may still be reading them.
                fpData = new byte[IMG_BUFFER_SIZE];
                fpInfo = (new Packet()).new ImageFrame();
                previewData = new byte[IMG_BUFFER_SIZE];
                previewInfo = (new Packet()).new ImageFrame();

                FrameData curFrame = new FrameData();

                curFrame.index = frameIndex++;
                curFrame.startTime = System.currentTimeMillis();

                // A failed receive ends the loop without a finger frame; capturing is then cleared
                // below and the processor exits on an empty queue, so the listener gets no image.
                if (receiveImage(DeviceCommand.MDR_FRAME_TYPE_N.code(), fpData, fpInfo) != 0) {
                    break;
                }
                curFrame.captureTime = System.currentTimeMillis();
                if (receiveImage(DeviceCommand.MDR_FRAME_TYPE_A.code(), previewData, previewInfo) != 0) {
                    break;
                }
                curFrame.endTime = System.currentTimeMillis();

                // fingerCount counts frames whose fingerLevel is above 1. A lower level resets it
                // only while it is 2 or less; past 2 it is kept, e.g. levels 2, 2, 2, 0 leave it
                // at 3.
                if( fpInfo.info.fingerLevel > 1 ) fingerCount++;
                else if( fingerCount <= 2 ) fingerCount = 0;

                curFrame.image = fpData;
                curFrame.imageInfo = fpInfo;

                curFrame.previewImage = previewData;
                curFrame.previewInfo = previewInfo;

                // detected comes from the auxiliary frame's header, fingerCount from the normal
                // frame's.
                boolean detected = (previewInfo.info.detected == 1);
                // 손가락이 충분히 연속 감지되면 이 프레임으로 캡처를 끝냄
                boolean isFinger = ( fingerCount > DIV[sensitivity] + 2 && previewInfo.info.contrast < 990 && detected );
                // Clearing streaming makes this the last round, so the finger frame pushed below
                // is the last push and capacity 1 cannot replace it before the processor pops it.
                if( isFinger ) {
                    curFrame.fingerOn = true;
                    streaming = false;
                } else {
                    curFrame.fingerOn = false;
                }

                synchronized (frameQueue) {
                    frameQueue.push(curFrame);
                }
            }

            /* 캡처 중지 명령 전송 */
            sendCaptureStop();
            // capturing is cleared only after the stop command; the processor reads it to tell a
            // finished capture from one still receiving.
            capturing = false;
        }
    }

    // 단일 캡처용 이미지 처리 스레드 (손가락이 감지된 프레임을 처리한 뒤 종료)
    public class BackgroundProcessor implements Runnable {
        @Override
        public void run() {
            processing = true;
            byte[] lastImage = new byte[IMG_BUFFER_SIZE];
            int processedCount = 0;
            FrameData curFrame;
            byte[] processedImage;

            // The loop polls without sleeping while the queue is empty.
            while (true) {
                if (!processing) {
                    return;
                }
                if (frameQueue == null) {
                    return;
                }
                // A capture that ended with no frame left for it brings no finger frame. capturing is
                // read before the queue, so a finger frame pushed before it was cleared is still seen.
                if (!capturing && frameQueue.isEmpty()) {
                    processing = false;
                    return;
                }
                if (frameQueue.isEmpty()) {
                    continue;
                }

                synchronized (frameQueue) {
                    curFrame = frameQueue.pop();
                }
                if (curFrame == null) {
                    continue;
                }

                boolean fingerOn = curFrame.fingerOn;
                DebugLog.debug("[BM] FingerOn : " + fingerOn);
                // Every popped frame, finger or not, feeds SynthBGUpdate, and SynthBGGet then
                // overwrites backgroundBuffer; the size it reports is only logged.
                QuanoNixJniCommon.SynthBGUpdate(curFrame.image, IMAGE_WIDTH, IMAGE_HEIGHT);

                int[] rWidth = new int[1];
                int[] rHeight = new int[1];
                QuanoNixJniCommon.SynthBGGet(backgroundBuffer, rWidth, rHeight);
                DebugLog.debug("[BM] SynthBGGet(" + rWidth[0] + " x " + rHeight[0] + ")");

                // The first processed frame is compared with itself since no earlier frame exists
                // yet; later frames are compared with the previously popped one, which lastImage
                // keeps.
                int correlation;
                if( processedCount == 0 )
                    correlation = QuanoNixJni.CheckCorrelation(curFrame.image, curFrame.image, 60);
                else
                    correlation = QuanoNixJni.CheckCorrelation(lastImage, curFrame.image, 60);
                System.arraycopy(curFrame.image, 0, lastImage, 0, IMG_BUFFER_SIZE);

                processedImage = new byte[IMG_BUFFER_SIZE];
                // Three cases: a finger frame whose correlation is 1 is preprocessed with the
                // auxiliary frame as second input; any other finger frame uses the normal frame
                // twice with the same parameters; a frame without a finger uses the normal frame
                // twice with the first five parameters set to zero.
                if( fingerOn && correlation == 1 ) {
                    QuanoNixJni.GetPreprocessedImage(backgroundBuffer, curFrame.image, curFrame.previewImage, processedImage,
                            1.0f, 0.4f, 0.03f, 1, 0, 200, 64);
                } else {
                    if( fingerOn )
                        QuanoNixJni.GetPreprocessedImage(backgroundBuffer, curFrame.image, curFrame.image, processedImage,
                                1.0f, 0.4f, 0.03f, 1, 0, 200, 64);
                    else
                        QuanoNixJni.GetPreprocessedImage(backgroundBuffer, curFrame.image, curFrame.image, processedImage,
                                0.0f, 0.0f, 0.0f, 0, 0, 200, 64);
                }
                curFrame.processedTime = System.currentTimeMillis();

                // Only a frame marked fingerOn ends the loop with a result. Earlier frames still
                // update the background and lastImage but are not delivered.
                if( fingerOn ) {
                    break;
                }
                processedCount = 1;
            }

            // The result is copied into captureImage, 200000 bytes, one full 400 by 500 image, and
            // then delivered once, so the listener can read it.
            System.arraycopy(processedImage, 0, captureImage, 0, curFrame.image.length);
            // isCaptured is set before the listener runs, so the raw and encoded image getters
            // already work inside the callback.
            isCaptured = true;
            notifyCapture(listener, processedImage, IMAGE_WIDTH, IMAGE_HEIGHT, true);
            // Cleared only after the callback returns, so processing stays true while the listener
            // is handling the image.
            processing = false;
        }
    }

    // 스트리밍용 이미지 처리 스레드 (모든 프레임을 처리해 콜백으로 전달)
    public class PreviewThread implements Runnable {
        @Override
        public void run() {
            // Set here and cleared by StreamThread after it stops receiving.
            running = true;
            byte[] lastImage = new byte[IMG_BUFFER_SIZE];
            int processedCount = 0;

            // Polls without sleeping; frames still queued when running goes false are not
            // processed.
            while (running) {
                if (frameQueue == null) {
                    break;
                }

                if (frameQueue.isEmpty()) {
                    continue;
                }

                FrameData curFrame;

                synchronized (frameQueue) {
                    curFrame = frameQueue.pop();
                }
                if (curFrame == null) {
                    continue;
                }

                // Same background update, correlation and three preprocessing cases as
                // BackgroundProcessor, but every frame is delivered and the loop does not stop on
                // a finger.
                QuanoNixJniCommon.SynthBGUpdate(curFrame.image, IMAGE_WIDTH, IMAGE_HEIGHT);

                int[] rWidth = new int[1];
                int[] rHeight = new int[1];
                QuanoNixJniCommon.SynthBGGet(backgroundBuffer, rWidth, rHeight);
                DebugLog.debug("[BM] SynthBGGet(" + rWidth[0] + " x " + rHeight[0] + ")");

                boolean fingerOn = curFrame.fingerOn;
                int correlation;
                if( processedCount == 0 )
                    correlation = QuanoNixJni.CheckCorrelation(curFrame.image, curFrame.image, 60);
                else
                    correlation = QuanoNixJni.CheckCorrelation(lastImage, curFrame.image, 60);
                System.arraycopy(curFrame.image, 0, lastImage, 0, IMG_BUFFER_SIZE);

                byte[] processedImage = new byte[IMG_BUFFER_SIZE];
                if( fingerOn && correlation == 1 ) {
                    QuanoNixJni.GetPreprocessedImage(backgroundBuffer, curFrame.image, curFrame.previewImage, processedImage,
                            1.0f, 0.4f, 0.03f, 1, 0, 200, 64);
                } else {
                    if( fingerOn )
                        QuanoNixJni.GetPreprocessedImage(backgroundBuffer, curFrame.image, curFrame.image, processedImage,
                                1.0f, 0.4f, 0.03f, 1, 0, 200, 64);
                    else
                        QuanoNixJni.GetPreprocessedImage(backgroundBuffer, curFrame.image, curFrame.image, processedImage,
                                0.0f, 0.0f, 0.0f, 0, 0, 200, 64);
                }

                curFrame.processedTime = System.currentTimeMillis();

                // fingerOn is passed as the finger state, and captureImage is updated only after
                // the callback. isCaptured is never set in streaming, so the raw and encoded
                // getters keep reporting ERR_NOT_CAPTURED.
                notifyCapture(listener, processedImage, IMAGE_WIDTH, IMAGE_HEIGHT, fingerOn);
                System.arraycopy(processedImage, 0, captureImage, 0, curFrame.image.length);
                processedCount = 1;
            }
        }
    }

    // 스트리밍용 프레임 수신 스레드 (중지되거나 시간 초과 시 종료)
    public class StreamThread implements Runnable {
        @Override
        public void run() {
            // The processor starts first and runs until running is cleared at the end of this
            // method.
            new Thread(new PreviewThread()).start();
            // Start of the timeout window that is checked after each round.
            long startTime = System.currentTimeMillis();
            int frameIndex = 0;

            while (true) {
                byte[] fpData = new byte[IMG_BUFFER_SIZE];
                Packet.ImageFrame fpInfo = (new Packet()).new ImageFrame();
                byte[] previewData = new byte[IMG_BUFFER_SIZE];
                Packet.ImageFrame previewInfo = (new Packet()).new ImageFrame();

                FrameData curFrame = new FrameData();
                curFrame.index = frameIndex++;
                curFrame.startTime = System.currentTimeMillis();

                if (receiveImage(DeviceCommand.MDR_FRAME_TYPE_N.code(), fpData, fpInfo) != 0) {
                    break;
                }
                curFrame.captureTime = System.currentTimeMillis();
                if (receiveImage(DeviceCommand.MDR_FRAME_TYPE_A.code(), previewData, previewInfo) != 0) {
                    break;
                }
                curFrame.endTime = System.currentTimeMillis();

                int fingerLevel = fpInfo.info.fingerLevel;
                // Each frame is judged alone here: fingerLevel above 1 marks it, with no count,
                // contrast or detection test, and a finger never ends the stream.
                curFrame.fingerOn = fingerLevel > 1;

                curFrame.image = fpData;
                curFrame.imageInfo = fpInfo;
                curFrame.previewImage = previewData;
                curFrame.previewInfo = previewInfo;

                synchronized (frameQueue) {
                    frameQueue.push(curFrame);
                }

                long now = System.currentTimeMillis();
                // The stop test follows the push, so at least one frame is queued even with a
                // timeout of 0; with captureTimeout 5000 the stream ends on the first round
                // finishing 5000 ms or more after start.
                if (!previewing || now - startTime >= captureTimeout) {
                    break;
                }
            }

            // Reached on every exit, including a failed receive: the stop command is sent, then
            // running is cleared so PreviewThread leaves its loop, then capturing.
            sendCaptureStop();
            running = false;
            capturing = false;
        }
    }

    /**
     * Flag 0 starts streaming and flag 1 a single capture; any other value starts no thread but
     * still returns 1. -1 is returned only when the first frame cannot be received, before any
     * thread starts.
     */
    private int startCapture(int flag) {
        lastCaptureTime = System.currentTimeMillis();
        // Drops any frame left from an earlier capture so the new processor cannot pick it up.
        frameQueue.clear();

        byte[] buffer = new byte[BUFFER_SIZE];
        Packet.ImageFrame info = (new Packet()).new ImageFrame();

        /* 캡처 루프 시작 */
        startCaptureLoop();
        /* 배경 이미지 취득 */
        int status = receiveFrame(buffer, info);
        DebugLog.debug("[BM] SynthBG_Update( ) - pre");
        // The frame feeds SynthBGUpdate before its status is checked, using the width and height
        // from its header.
        QuanoNixJniCommon.SynthBGUpdate(buffer, info.width, info.height);
        DebugLog.debug("[BM] SynthBG_Update( )");
        if( status != 0 ) {
            return -1;
        }

        // A fingerLevel of exactly 1 calls BKCompensateSelf2D with backgroundBuffer instead of the
        // plain copy below.
        if( info.info.fingerLevel == 1 ){
            var out = new byte[BUFFER_SIZE];
            QuanoNixJni.BKCompensateSelf2D(buffer, backgroundBuffer, out, IMAGE_WIDTH, IMAGE_HEIGHT);
        }
        else {
            // Any other fingerLevel copies the received frame into backgroundBuffer as the
            // starting background.
            System.arraycopy(buffer, 0, backgroundBuffer, 0, BUFFER_SIZE);
        }

        // 스트리밍 스레드 시작
        if( flag == 0 ) {
            new Thread(new StreamThread()).start();
        }
        // 캡처 스레드 시작
        if( 1 == flag ) {
            new Thread(new CaptureThread()).start();
        }
        return 1;
    }

    @Override
    public boolean isAutoCaptureSupported() {
        return false;
    }

    @Override
    public int captureAuto(CaptureOption option, CaptureListener listener) {
        // Records ERR_NOT_SUPPORTED as the last error and returns its value without touching the
        // device.
        return (lastErrorCode = ErrorCode.ERR_NOT_SUPPORTED).value();
    }

    /**
     * The flags are set before startCapture because the threads it starts read them at once:
     * CaptureThread loops only while streaming is true, and BackgroundProcessor stops when
     * capturing is false and the queue is empty.
     */
    public ErrorCode captureAsync(CaptureOption option, CaptureListener listener) {
        capturing = true;
        streaming = true;
        isCaptured = false;
        if (startCapture(1) != 1) {
            capturing = false;
            return ErrorCode.ERR_NOT_INITIALIZED;
        }
        return ErrorCode.OK;
    }

    @Override
    public boolean IsExtractSupported() {
        // Each of these three checks records ERR_NOT_SUPPORTED as a side effect, so lastErrorCode
        // changes even though nothing failed.
        lastErrorCode = ErrorCode.ERR_NOT_SUPPORTED;
        return false;
    }

    @Override
    public boolean IsMatchSupported() {
        lastErrorCode = ErrorCode.ERR_NOT_SUPPORTED;
        return false;
    }

    @Override
    public boolean IsEnrollSupported() {
        lastErrorCode = ErrorCode.ERR_NOT_SUPPORTED;
        return false;
    }

    @Override
    public byte[] getCaptureImageAsRAW_8() {
        // Only a finished single capture sets isCaptured. The internal array itself is returned,
        // 204096 bytes with the image in the first 200000, so the next delivered capture changes
        // what the caller holds.
        if (!isCaptured) {
            lastErrorCode = ErrorCode.ERR_NOT_CAPTURED;
            return null;
        }

        // 내부 버퍼에 캡처된 이미지 반환
        return captureImage;
    }

    @Override
    public byte[] getCaptureImageAs19794_4() {
        if (!isCaptured) {
            lastErrorCode = ErrorCode.ERR_NOT_CAPTURED;
            return null;
        }

        // With the fixed 400 by 500 size this test passes, and the buffer below is 201024 bytes.
        if (getImageWidth() <= 0 || getImageHeight() <= 0) {
            lastErrorCode = ErrorCode.ERR_NOT_INITIALIZED;
            return null;
        }

        // The extra 1024 bytes hold what the encoding adds to the raw image. encodedLength[0]
        // receives the encoded length, and the result is trimmed to it.
        byte[] buffer = new byte[getImageWidth() * getImageHeight() + 1024];
        int[] encodedLength = new int[4];

        int nRet = QuanoNixJniCommon.GetCaptureImageBufferTo197944ImageBuffer(captureImage, getImageWidth(), getImageHeight(),
                buffer, encodedLength);
        // lastErrorCode takes the native result on success and failure alike.
        lastErrorCode = ErrorCode.fromInt(nRet);

        if (nRet == ErrorCode.OK.value()) {
            byte[] isoRecord = new byte[encodedLength[0]];
            System.arraycopy(buffer, 0, isoRecord, 0, encodedLength[0]);
            return isoRecord;

        } else {
            Log.e(DEVICE_NAME, "19794_4 encoding failed");
            return null;
        }
    }

    @Override
    public int getImageWidth() {
        return IMAGE_WIDTH;
    }

    @Override
    public int getImageHeight() {
        return IMAGE_HEIGHT;
    }

    /**
     * 스트리밍 캡처를 시작합니다.
     * 
     * @param captureOption 캡처 옵션 설정
     * @param listener      캡처 이벤트 수신 리스너
     * @return 캡처 시작 결과 코드
     */
    @Override
    public int startCapturing(CaptureOption captureOption, CaptureListener listener) {
        ErrorCode error;
        // Any active capture, single or streaming, is refused, and the stored option and listener
        // are then left as they were.
        if (capturing) {
            error = ErrorCode.ERR_CAPTURE_RUNNING;
        } else {
            this.captureOption = captureOption;
            this.listener = listener;
            error = beginCapture();
        }
        return error.value();
    }

    public ErrorCode beginCapture() {
        capturing = true;
        // previewing must be true before StreamThread starts, since it stops after its first round
        // when previewing is false.
        previewing = true;
        isCaptured = false;
        if (startCapture(0) != 1) {
            capturing = false;
            return ErrorCode.ERR_NOT_INITIALIZED;
        }
        return ErrorCode.OK;
    }

    /**
     * 단일 캡처를 시작합니다.
     * 
     * @param captureOption   캡처 옵션 설정
     * @param listener        캡처 이벤트 수신 리스너
     * @param autoContinuous  별도 스레드에서 시작할지 여부
     * @return 캡처 시작 성공 여부
     */
    @Override
    public boolean captureSingle(CaptureOption captureOption, CaptureListener listener, boolean autoContinuous) {
        // A running capture is reported both through the listener's onCaptureError and by
        // returning false.
        if (capturing) {
            listener.onCaptureError(listener, ErrorCode.ERR_CAPTURE_RUNNING.value(), "Capture is running.");
            return false;
        }

        // Stored before either branch so notifyCapture later uses this option and listener.
        this.captureOption = captureOption;
        this.listener = listener;

        if (autoContinuous) {
            // The task runs on its own thread and true is returned at once, without waiting for
            // the capture to start.
            CaptureTask task = new CaptureTask(this, captureOption, listener);
            Thread thread = new Thread(task);
            thread.start();
            return true;
        } else {
            return (captureAsync(captureOption, listener) == ErrorCode.OK);
        }
    }

    /**
     * 처리된 이미지를 리스너에 전달합니다.
     */
    @Override
    public boolean notifyCapture(CaptureListener listener, byte[] image, int width, int height, boolean isFinger) {

        // Returns true whenever a listener is given, whatever the listener does; with no listener
        // nothing is built or called.
        if (listener != null) {
            FingerState fingerState = new FingerState(isFinger);
            Bitmap bitmap = null;
            TemplateData template = null;
            
            // The bitmap and the template are built only when captureOption asks for them, and
            // both stay null when captureOption is null.
            if (captureOption != null && captureOption.captureImage) {
                bitmap = BitmapConverter.toBitmap(image, width, height);
            }

            if (captureOption != null && (captureOption.extractParam.captureTemplate || captureOption.captureTemplate)) {
                template = extractTemplate();
            }

            boolean handled = listener.onCaptureEx(this,
                    captureOption,
                    bitmap,
                    template,
                    fingerState);

            // onCapture is the fallback, called only when onCaptureEx returns false.
            if (!handled) {
                listener.onCapture(this, fingerState);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public synchronized void wakeUp() {
        // notify needs this object's monitor, which synchronized provides; it wakes one thread
        // waiting on this device object.
        notify();
    }

    /*
     * Private functions.
     */

    private int sendFactoryMode(int command) {
        int response = -1;

        Packet packet = new Packet();
        packet.reserved = 0;
        packet.packetType = PacketCommand.PAC_CMD.code();
        packet.commandType = CommandType.CMT_DEVICE_CTRL.code();

        if (command == 0)
            packet.command = DeviceCommand.CDT_START_FACTORY_MODE.code();
        if (command == 1)
            packet.command = DeviceCommand.CDT_STOP_FACTORY_MODE.code();

        // The write with a 5000 ms timeout, the one-second wait and the reply check run only for
        // command 1, the one showDeviceMode sends.
        if (command == 1) {
            byte[] send = packet.toBytes(512);
            device.write(send, 512, 5000);
            SystemClock.sleep(1000);

            byte[] reply = device.read(512);
            if (reply != null) {
                Packet rpacket = new Packet();
                rpacket.parse(reply);

                // A reply counts only if its packet type XORed with 0xffffff80 equals the sent
                // type and it echoes the command type and command; otherwise -2. No reply leaves
                // -1.
                if (packet.packetType == (rpacket.packetType ^ 0xffffff80) && packet.commandType == rpacket.commandType && packet.command == rpacket.command) {
                    response = rpacket.result;
                } else {
                    response = -2;
                }
            }
        }

        return response;
    }

    /**
     * Returns -1 with no reply, -2 when the reply does not match the request, -3 when the device
     * reports an error, else one of the two factory-mode codes.
     */
    private int queryFactoryMode() {
        Packet packet = new Packet();
        packet.reserved = 0;
        packet.packetType = PacketCommand.PAC_CMD.code();
        packet.commandType = CommandType.CMT_DEVICE_CTRL.code();
        packet.command = CommandDetail.CDT_GET_DEV_MODE.code();

        byte[] send = packet.toBytes(512);
        device.write(send, 512, 1000);

        SystemClock.sleep(100);

        byte[] receive = device.read(512);
        Packet rpacket = new Packet();

        if (receive != null) {
            rpacket.parse(receive);

            if (packet.packetType == (rpacket.packetType ^ 0xffffff80) && packet.commandType == rpacket.commandType && packet.command == rpacket.command) {
                if (rpacket.result != 0) {
                    return -3;
                }
                // The mode is read from byte 6 of the raw reply, not from a parsed field: 0x01
                // maps to the stop code and any other value to the start code.
                if (receive[6] == 0x01) {
                    // user mode
                    return DeviceCommand.CDT_STOP_FACTORY_MODE.code();
                } else {
                    // factory mode
                    return DeviceCommand.CDT_START_FACTORY_MODE.code();
                }
            }
            return -2;
        }

        return -1;
    }

    /**
     * Only a query result equal to the start code triggers a switch; the switch's result is not
     * checked.
     */
    private void showDeviceMode() {
        if (device != null) {
            boolean isFactoryMode = false;

            int nCurrentMode = queryFactoryMode();

            if (nCurrentMode == DeviceCommand.CDT_START_FACTORY_MODE.code()) {
                isFactoryMode = true;
            }

            if (isFactoryMode) {
                // 팩토리 모드이면 사용자 모드로 전환
                sendFactoryMode(1);
            }
        }
    }

    /**
     * Returns 0 when the header matches and image data arrives, -1 when no header or no data
     * arrives, -2 for a mismatched header and -3 when the device reports an error.
     */
    public int receiveImage(int mode, byte[] image, Packet.ImageFrame info) {
        Packet packet = new Packet();
        packet.reserved = 0;
        packet.packetType = PacketCommand.PAC_CMD.code();
        packet.commandType = CommandType.CMT_RECEIVE_DATA.code();
        // The low byte carries DBI_MDR_BULK_IMAGE and bits 8 to 15 the mode, e.g. mode 2 gives (2
        // << 8) & 0xff00 = 0x0200; mode bits above those eight are dropped.
        packet.command = (DeviceCommand.DBI_MDR_BULK_IMAGE.code() & 0xff) | ((mode << 8) & 0xff00);

        byte[] send = packet.toBytes(512);
        device.send(send, 512);

        byte[] receive = device.read(512);

        // 수신된 값 처리
        if (receive != null) {
            Packet rpacket = new Packet();
            rpacket.parse(receive);

            if (packet.packetType == (rpacket.packetType ^ 0xffffff80) && packet.commandType == rpacket.commandType && packet.command == rpacket.command) {
                if (rpacket.result != 0)
                    return -3;

                // Header fields reach the caller's info before the image data is read, so they are
                // filled even when the bulk read then fails.
                info.size = rpacket.frame.size;
                info.width = rpacket.frame.width;
                info.height = rpacket.frame.height;

                info.info.flags[0] = rpacket.frame.info.flags[0];
                info.info.flags[1] = rpacket.frame.info.flags[1];
                info.info.gain = rpacket.frame.info.gain;
                info.info.exposure = rpacket.frame.info.exposure;
                info.info.offset = rpacket.frame.info.offset;
                info.info.contrast = rpacket.frame.info.contrast;
                info.info.quality = rpacket.frame.info.quality;
                info.info.area = rpacket.frame.info.area;
                info.info.fingerLevel = rpacket.frame.info.fingerLevel;
                info.info.detected = rpacket.frame.info.detected;

                info.extra = rpacket.frame.extra;

                // The bulk read asks for the size named in the reply, with a 1000 ms timeout.
                byte[] imageData = device.readBulk(rpacket.frame.size, 1000);
                if (imageData != null) {
                    // The copy length is the smallest of the reported size, the received length
                    // and the caller's buffer, e.g. a reported 200000 with 150000 bytes received
                    // copies 150000 and leaves the rest of image unchanged.
                    int length = Math.min(rpacket.frame.size, Math.min(imageData.length, image.length));
                    if (length > 0)
                        System.arraycopy(imageData, 0, image, 0, length);
                } else {
                    return -1;
                }

            } else {
                return -2;
            }
        } else {
            return -1;
        }

        // A matching header yields 0 once the bulk read returns the image. A failed bulk read
        // returns -1.
        return 0;
    }

    /**
     * Reads a normal frame into image and info and then reads and discards the auxiliary frame;
     * the result is the normal frame's code if that failed, otherwise the auxiliary frame's.
     */
    public int receiveFrame(byte[] image, Packet.ImageFrame info) {
        int ret;

        ret = receiveImage(DeviceCommand.MDR_FRAME_TYPE_N.code(), image, info);

        if (ret == 0) {
            // 보조 프레임은 받아서 버림
            Packet.ImageFrame tmpInfo = (new Packet()).new ImageFrame();
            byte[] tmpImage = new byte[BUFFER_SIZE];

            ret = receiveImage(DeviceCommand.MDR_FRAME_TYPE_A.code(), tmpImage, tmpInfo);

        }

        return ret;
    }

    /**
     * Returns -1 with no or empty reply, -2 for a mismatched reply, else the device's result; the
     * receiver threads do not check it.
     */
    private int sendCaptureStop() {
        int response = -1;

        Packet packet = new Packet();
        packet.reserved = 0;
        packet.packetType = PacketCommand.PAC_CMD.code();
        packet.commandType = CommandType.CMT_CAPTURE.code();
        packet.command = CommandDetail.CCT_STOP.code();

        byte[] send = packet.toBytes(512);
        device.write(send, 512, 1000);

        byte[] reply = device.read(512);

        // Receive process
        if (reply != null && reply.length > 0) {
            Packet rpacket = new Packet();
            rpacket.parse(reply);

            if (packet.packetType == (rpacket.packetType ^ 0xffffff80) && packet.commandType == rpacket.commandType && packet.command == rpacket.command) {
                response = rpacket.result;
            } else {
                response = -2;
            }
        }

        return response;
    }

    /**
     * Same return codes as sendCaptureStop; startCapture goes on to receive a frame without
     * checking them.
     */
    private int startCaptureLoop() {
        int response = -1;

        Packet packet = new Packet();
        packet.reserved = 0;
        packet.packetType = PacketCommand.PAC_CMD.code();
        packet.commandType = CommandType.CMT_CAPTURE.code();
        packet.command = CommandDetail.CCT_LOOP.code();

        byte[] send = packet.toBytes(512);
        device.write(send, 512, 1000);

        byte[] reply = device.read(512);

        // Receive process
        if (reply != null && reply.length > 0) {
            Packet rpacket = new Packet();
            rpacket.parse(reply);

            if (packet.packetType == (rpacket.packetType ^ 0xffffff80) && packet.commandType == rpacket.commandType && packet.command == rpacket.command) {
                response = rpacket.result;
            } else {
                response = -2;
            }
        }

        return response;
    }

    /**
     * Only the receiver loop flags are cleared; capturing, running and processing are left for the
     * threads to clear as they finish, and OK is returned in every case.
     */
    public ErrorCode resetFlags() {
        this.streaming = false;
        this.previewing = false;

        return ErrorCode.OK;
    }
}
