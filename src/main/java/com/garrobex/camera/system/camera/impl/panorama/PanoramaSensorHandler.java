/*
 * Tracks device rotation from the gyroscope, the rotation-vector sensor and a fused
 * accelerometer/magnetometer pair, and hands the resulting matrices to MorphoPanoramaGP each time
 * a shot is captured. configure sets captureMode, applyAngleMatrix and recording before
 * startMonitoring. startMonitoring builds the matrices and the stabilizer timer, then registers
 * listeners that deliver events to this handler. onSensorChanged updates the matrices under
 * syncLock, the same lock held by onShotCaptured, flushStabilization and saveSensorData. While
 * recording, events and shots are kept as SensorSample and CaptureRecord lists, which
 * saveSensorData appends to text files and then empties.
 */
package com.garrobex.camera.system.camera.impl.panorama;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.garrobex.camera.system.camera.CameraSettings2;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.jalravik.core.MorphoPanoramaGP;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class PanoramaSensorHandler extends Handler implements SensorEventListener {

    /**
     * One degree in radians, used as the isStill threshold: rotation above it between two gyro
     * checks restarts the stillness count.
     */
    private static final float DEG_TO_RAD = (float) Math.toRadians(1);
    /**
     * Screenshot type.
     */
    private CameraSettings2.ScreenshotType captureMode;
    /**
     * When true, onShotCaptured passes the current matrices to the panorama engine.
     */
    private boolean applyAngleMatrix;
    /**
     * Set by startMonitoring, cleared by stopMonitoring, and reported by isMonitoring.
     */
    private boolean monitoring;
    /**
     * Gates the storing of samples and capture records, and whether saveSensorData writes
     * anything.
     */
    private boolean recording;
    /**
     * Surface rotation applied to every matrix through applyOrientationRotation, so the angles
     * follow the screen orientation.
     */
    private int displayRotation;
    /**
     * Guards the matrices, sample lists and stableCount, which are shared by sensor callbacks, the
     * timer callback and public calls.
     */
    private Object syncLock;
    private SensorManager sensorManager;
    private Sensor gyroscope; // ジャイロセンサーインスタンス
    private Sensor rotationVector; // 回転ベクトルセンサーインスタンス
    private Sensor accelerometer; // 加速度センサーインスタンス
    private Sensor magnetometer; // 地磁気センサーインスタンス
    /**
     * Zero means no gyro event has arrived since startMonitoring, so the next event only stores
     * its timestamp and integrates nothing.
     */
    private long lastGyroTimestamp;
    /**
     * Copy of gyroCurMatrix from the previous stillness check, used as the base that isStill
     * compares against.
     */
    private com.jalravik.utils.RotationMatrix gyroPrevMatrix; // 角速度の回転行列
    /**
     * Product of all per-event gyro rotations since creation, or since setIdentity on shot 0.
     */
    private com.jalravik.utils.RotationMatrix gyroCurMatrix; // 角速度の回転行列
    private float[] gyroRotation; // クォータニオン
    /**
     * Subtracted from every gyro reading before integration. It is zeroed only in SC_TYPE_NONE
     * mode and recomputed by flushStabilization.
     */
    private float[] gyroBias; // 角速度オフセット
    /**
     * Its scheduled state decides whether gyro events are checked for stillness; its timeout
     * callback sets stableCount to -1.
     */
    private CountdownTimer stabilizer;
    /**
     * Raw gyro readings taken after more than 1000 ms of continuous stillness; they are averaged
     * into gyroBias.
     */
    private ArrayList<float[]> stabilizationSamples;
    /**
     * Milliseconds of continuous stillness. It is -1 after a timeout, which stops collection until
     * flushStabilization sets it back to 0.
     */
    private int stableCount;
    private com.jalravik.utils.RotationMatrix rotationVectorMatrix; // 回転ベクトルセンサーの回転行列
    private com.jalravik.utils.RotationMatrix vectorRotationMatrix; // 回転行列(回転ベクトル方向)
    /**
     * Latest accelerometer and magnetometer readings waiting to be paired; each is nulled after
     * use so every fusion needs a fresh reading of both.
     */
    private float[] accelValues;
    private long accelTimestamp;
    private float[] magValues;
    private long magTimestamp;
    private com.jalravik.utils.RotationMatrix orientationMatrix; // 方位センサーの回転行列
    /**
     * 4x4 layout filled by SensorManager.getRotationMatrix, which accepts a 9- or 16-element
     * array.
     */
    private float[] rotationMatrix;
    /**
     * Azimuth, pitch and roll in radians from SensorManager.getOrientation.
     */
    private float[] orientationAngles;
    /**
     * Each counter is incremented just before its add, so it equals the list index of the last
     * sample, or -1 when the list is empty.
     */
    private int gyroSeq;
    private int accelSeq;
    private int orientationSeq;
    private int rotationSeq;
    private ArrayList<SensorSample> gyroSamples;
    private ArrayList<SensorSample> accelSamples;
    private ArrayList<SensorSample> orientationSamples;
    private ArrayList<SensorSample> rotationSamples;
    private ArrayList<CaptureRecord> captureRecords;

    /**
     * Sensors the device lacks stay null and are skipped by startMonitoring. The sample counters
     * start at -1, as after a clear.
     */
    public PanoramaSensorHandler(Looper looper, SensorManager sensorManager) {
        super(looper);
        this.sensorManager = sensorManager;
        syncLock = new Object();
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        gyroBias = new float[3];
        rotationMatrix = new float[16];
        orientationAngles = new float[3];
        gyroSamples = new ArrayList<>();
        accelSamples = new ArrayList<>();
        orientationSamples = new ArrayList<>();
        rotationSamples = new ArrayList<>();
        captureRecords = new ArrayList<>();
        clearSamples();
    }

    /**
     * Unregisters listeners and stops the timer, then drops recorded data; the values stored by
     * configure are kept.
     */
    public void reset() {
        stopMonitoring();
        clearSamples();
    }

    /**
     * Empties every list and resets its counter to -1, so the next recorded sample gets index 0.
     */
    private void clearSamples() {
        if (gyroSamples != null) {
            gyroSamples.clear();
            gyroSeq = -1;
        }
        if (accelSamples != null) {
            accelSamples.clear();
            accelSeq = -1;
        }
        if (orientationSamples != null) {
            orientationSamples.clear();
            orientationSeq = -1;
        }
        if (rotationSamples != null) {
            rotationSamples.clear();
            rotationSeq = -1;
        }
        if (captureRecords != null) {
            captureRecords.clear();
        }
    }

    /**
     * Only SC_TYPE_NONE clears the bias. The other modes, and a null captureMode, keep the bias
     * from the last flushStabilization across restarts.
     */
    private void resetGyroBias() {
        if (captureMode == CameraSettings2.ScreenshotType.SC_TYPE_NONE) {
            gyroBias[0] = 0;
            gyroBias[1] = 0;
            gyroBias[2] = 0;
        } else if (captureMode == CameraSettings2.ScreenshotType.SC_TYPE_BEFOREHAND) {
        } else if (captureMode == CameraSettings2.ScreenshotType.SC_TYPE_EVERY_TIME) {
        }
    }

    /**
     * captureMode is read later by startMonitoring and flushStabilization; recording and
     * applyAngleMatrix are read on each event and shot.
     */
    public void configure(CameraSettings2.ScreenshotType sensorAdjustment,
                          boolean sensorUseAngle, boolean isRecording) {
        captureMode = sensorAdjustment;
        applyAngleMatrix = sensorUseAngle;
        recording = isRecording;
    }

    /**
     * Only in SC_TYPE_EVERY_TIME mode: restarts the stillness count and the timer window. The
     * collected samples go to OrientationUtils.averageVectors with gyroBias, and are then cleared so the next
     * window starts empty.
     */
    public void flushStabilization() {
        if (captureMode == CameraSettings2.ScreenshotType.SC_TYPE_EVERY_TIME) {
            // Opens a 10000 ms window in which onSensorChanged checks gyro events for stillness;
            // the window ends early once stableCount reaches 2000.
            stabilizer.schedule(10000L);
            // gyroCurMatrix stays null until startMonitoring finds a gyroscope, so without one no
            // bias is computed.
            if (gyroCurMatrix != null) {
                synchronized (syncLock) {
                    stableCount = 0;
                    // Averages the samples from the previous window into gyroBias, then empties
                    // the list for the new window.
                    com.jalravik.utils.OrientationUtils.averageVectors(gyroBias, stabilizationSamples);
                    stabilizationSamples.clear();
                }
            }
        }
    }

    public void startMonitoring(int displayRotation) {
        // Unregisters first, so a repeated call does not register listeners twice and the old
        // timer is shut down.
        stopMonitoring();

        CameraLog.logDebug("SRH", "startMonitoring");
        this.displayRotation = displayRotation;

        if (gyroscope != null) {
            resetGyroBias();
            lastGyroTimestamp = 0;
            gyroPrevMatrix = new com.jalravik.utils.RotationMatrix(true);
            gyroCurMatrix = new com.jalravik.utils.RotationMatrix(false);
            gyroRotation = new float[4];
            vectorRotationMatrix = new com.jalravik.utils.RotationMatrix(false);
            stabilizationSamples = new ArrayList<>();
            // startMonitoring never schedules the timer, so stillness tracking waits for
            // flushStabilization.
            stabilizer = new CountdownTimer();
            stabilizer.setCallback(new CountdownTimer.OnTimeoutListener() {
                @Override
                public void onTimeout() {
                    synchronized (syncLock) {
                        stableCount = -1;
                        stabilizationSamples.clear();
                    }
                }
            });

            // Passing this handler delivers events on its looper thread. A failed registration is
            // only logged, and monitoring is still set true.
            if (!sensorManager.registerListener(this, gyroscope,
                    SensorManager.SENSOR_DELAY_UI, this)) {
                CameraLog.logError("SRH",
                        "startMonitoring fail to register an gyroscope event listener");
            }
        }

        if (rotationVector != null) {
            rotationVectorMatrix = new com.jalravik.utils.RotationMatrix(true);
            if (!sensorManager.registerListener(this, rotationVector,
                    SensorManager.SENSOR_DELAY_UI, this)) {
                CameraLog.logError("SRH",
                        "startMonitoring fail to register a rotation-vector event listener");
            }
        }

        // Accelerometer and magnetometer are registered only as a pair, since fusion needs both
        // readings.
        if (accelerometer != null && magnetometer != null) {
            orientationMatrix = new com.jalravik.utils.RotationMatrix(true);
            if (!sensorManager.registerListener(this, accelerometer,
                    SensorManager.SENSOR_DELAY_UI, this)) {
                CameraLog.logError("SRH",
                        "startMonitoring fail to register an accelerometer event listener");
            }

            if (!sensorManager.registerListener(this, magnetometer,
                    SensorManager.SENSOR_DELAY_UI, this)) {
                CameraLog.logError("SRH",
                        "startMonitoring fail to register a magnetic-field listener");
            }
        }
        monitoring = true;
    }

    public void stopMonitoring() {
        CameraLog.logDebug("SRH", "stopMonitoring");
        // Removes this listener from every sensor at once; the matrices stay so they can be read
        // after stopping.
        sensorManager.unregisterListener(this);
        if (stabilizer != null) {
            stabilizer.cancel();
            // The timer is dropped, so startMonitoring must create a new one before the next
            // flushStabilization.
            stabilizer.shutdown();
            stabilizer = null;
        }
        monitoring = false;
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Every branch below runs under syncLock, so onShotCaptured never sees a half-updated
        // matrix.
        synchronized (syncLock) {
            final float[] e = event.values;
            // Sensor instances are compared by identity; a sensor the device lacks is null and
            // never matches.
            if (event.sensor == gyroscope) {
                final long ts = event.timestamp;
                // Stillness is checked only while the timer runs and the count is between 0 and
                // 1999; -1 after a timeout stops the checks.
                if (stabilizer.isScheduled() && 0 <= stableCount && stableCount < 2000) {
                    final float[] rot = gyroCurMatrix.getFloatMatrix();
                    final float[] prev = gyroPrevMatrix.getFloatMatrix();
                    // rot does not yet include this event's rotation, so the check measures how
                    // far the previous event moved the matrix.
                    boolean still = isStill(rot, prev, DEG_TO_RAD);
                    // 静止状態チェック。
                    // 前回のcurMatrixと比べて1°を超えた場合、stableCountを0扱いとする。
                    System.arraycopy(rot, 0, prev, 0, prev.length);
                    if (!still) {
                        // Any movement above one degree restarts the count and discards the
                        // samples gathered so far.
                        stableCount = 0;
                        if (gyroscope != null) {
                            stabilizationSamples.clear();
                        }
                    } else {
                        if (lastGyroTimestamp != 0) {
                            // Timestamps 20,000,000 ns apart give 20 ms. The compound assignment
                            // truncates to int, so steps of 16.7 ms add 16 each.
                            final float dT = ts - lastGyroTimestamp; // ns
                            final float dtSec = dT * 1.0e-6f; // ms
                            stableCount += dtSec;
                        }
                        // 安定時間(今回約2秒)を超えた
                        if (stableCount >= 2000) {
                            // Ends the window at 2000 ms; the samples stay until
                            // flushStabilization averages them.
                            stabilizer.cancel();
                        } else if (stableCount > 1000) {
                            // Only readings from the second half of the window are kept. Each is
                            // cloned so later events cannot overwrite stored values.
                            stabilizationSamples.add(e.clone());
                            // 安定時間(約2秒)の最初の1秒を捨てて残りの値を扱う
                        }
                    }
                }
                if (lastGyroTimestamp != 0) {
                    // fix gyroscope zero-drift
                    // captureModeにより更新されている角速度オフセットを減算する
                    final float[] cv = e.clone();
                    cv[0] -= gyroBias[0];
                    cv[1] -= gyroBias[1];
                    cv[2] -= gyroBias[2];

                    // The interval passed is in nanoseconds, as the timestamps are.
                    com.jalravik.utils.OrientationUtils.rotationVectorToQuaternion(gyroRotation, cv, ts - lastGyroTimestamp); // ns
                }
                lastGyroTimestamp = ts;

                // 角速度からクォータニオンを算出 →　回転行列に変換
                // 既存の回転ベクトルで算出したクォータニオンとマージする
                final float[] vecRot = vectorRotationMatrix.getFloatMatrix();
                final float[] rot = gyroCurMatrix.getFloatMatrix();
                // Converts gyroRotation into vecRot, turns it for the display, and folds it into
                // gyroCurMatrix so the matrix accumulates every event's rotation.
                SensorManager.getRotationMatrixFromVector(vecRot, gyroRotation);

                // screen-orientationの回転行列を付加、画面の向き対応
                com.jalravik.utils.OrientationUtils.applyOrientationRotation(vecRot, vecRot, displayRotation);

                com.jalravik.utils.RotationMatrix.multiply(rot, rot, vecRot);
                // gyroCurMatrixを合わせた最終的な回転行列となる
                if (recording) {
                    gyroSeq++;
                    SensorSample sample = new SensorSample(event, gyroSeq);
                    gyroSamples.add(sample);
                }
            }
            // 回転ベクトルセンサーからクォータニオンを算出 →　回転行列に変換
            if (event.sensor == rotationVector) {
                final float[] rot = rotationVectorMatrix.getFloatMatrix();
                // クォータニオンから回転行列に変換する
                SensorManager.getRotationMatrixFromVector(rot, e);
                // screen-orientationの回転行列を付加、画面の向き対応
                com.jalravik.utils.OrientationUtils.applyOrientationRotation(rot, rot, displayRotation);

                if (recording) {
                    rotationSeq++;
                    SensorSample sample = new SensorSample(event, rotationSeq);
                    rotationSamples.add(sample);
                }
            }
            // 加速度センサーデータの取得
            if (event.sensor == accelerometer) {
                accelValues = event.values.clone();
                accelTimestamp = event.timestamp;
                if (recording) {
                    accelSeq++;
                    SensorSample sample = new SensorSample(event, accelSeq);
                    accelSamples.add(sample);
                }
            }
            // 地磁気センサーデータの取得
            if (event.sensor == magnetometer) {
                magValues = event.values.clone();
                magTimestamp = event.timestamp;
            }
            // 加速度および地磁気センサーの検出値を取得し、回転ベクトルの算出を行う
            if ((accelValues != null) && (magValues != null)) {
                SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magValues);
                SensorManager.getOrientation(rotationMatrix, orientationAngles);
                if (recording) {
                    orientationSeq++;
                    SensorSample sample = new SensorSample();
                    // The fused sample takes the newer of the two source timestamps.
                    sample.timestamp = (accelTimestamp > magTimestamp) ? accelTimestamp : magTimestamp;
                    sample.values = orientationAngles.clone();
                    sample.index = orientationSeq;
                    orientationSamples.add(sample);
                }
                // 処理後は値をnullにして、センサーの検出時間に齟齬がないかを保証するようにする
                magValues = null;
                accelValues = null;
                final float[] rot = orientationMatrix.getFloatMatrix();
                // Takes the rotation part of the 4x4 result for the panorama matrix.
                com.jalravik.utils.RotationMatrix.extractRotation(rot, rotationMatrix);
                // screen-orientationの回転行列を付加、画面の向き対応
                com.jalravik.utils.OrientationUtils.applyOrientationRotation(rot, rot, displayRotation);
            }
        }
    }

    public void onShotCaptured(int shotIndex, MorphoPanoramaGP panorama) {
        // A null panorama returns before anything is recorded, so that shot has no CaptureRecord.
        if (panorama == null) {
            return;
        }

        synchronized (syncLock) {
            if (recording) {
                // Stores the index of the latest sample in each list, so writeCaptureRecords can
                // print the readings current at this shot; -1 means none yet.
                CaptureRecord rec = new CaptureRecord();
                rec.gyroIndex = gyroSeq;
                rec.accelIndex = accelSeq;
                rec.orientationIndex = orientationSeq;
                rec.rotationIndex = rotationSeq;
                rec.shotIndex = shotIndex;
                rec.timestamp = System.currentTimeMillis();
                captureRecords.add(rec);
            }
            if (applyAngleMatrix) {
                // The gyro matrix always goes to slot 0. Slot 1 takes the rotation-vector matrix,
                // or the accelerometer/magnetometer matrix when there is no rotation-vector
                // sensor.
                if (gyroscope != null) {
                    // Only the first shot calls setIdentity() on gyroCurMatrix before it is passed on.
                    if (shotIndex == 0) {
                        // From shot 0 on, the gyro matrix measures rotation relative to the first
                        // shot.
                        gyroCurMatrix.setIdentity();
                    }
                    int ret = panorama.setAngleMatrix(gyroCurMatrix.getDoubleMatrix(), 0);
                    // A non-zero return is only logged, and the shot carries on.
                    if (0 != ret) {
                        CameraLog.logError("SRH", "setSensorAngleMatrix setAngleMatrix() -> " + ret);
                    }
                }
                if (rotationVector != null) {
                    int ret = panorama.setAngleMatrix(rotationVectorMatrix.getDoubleMatrix(), 1);
                    if (0 != ret) {
                        CameraLog.logError("SRH", "setSensorAngleMatrix setAngleMatrix() -> " + ret);
                    }
                } else if ((accelerometer != null) && (magnetometer != null)) {
                    int ret = panorama.setAngleMatrix(orientationMatrix.getDoubleMatrix(), 1);
                    if (0 != ret) {
                        CameraLog.logError("SRH", "setSensorAngleMatrix setAngleMatrix() -> " + ret);
                    }
                }
            }
        }
    }

    /**
     * Checks if given orientation rotation is less than minimum.
     *
     * @param mat 現在の角度を示す回転行列
     * @param base 基準となる角度を示す回転行列
     * @param threshold (radians)
     * @retval True 指定値 未満の角度しか傾いていない
     */
    private static boolean isStill(float[] mat, float[] base, float threshold) {
        // getEulerAngles fills three angles from the two matrices. An angle exactly equal to the
        // threshold still counts as still.
        float[] rot = new float[3];
        com.jalravik.utils.RotationMatrix.getEulerAngles(rot, mat, base);
        boolean b = true;
        for (int i = 0; i < rot.length; i++) {
            if (Math.abs(rot[i]) > threshold) {
                b = false;
            }
        }
        return b;
    }

    public float[] getGyroBias() {
        // Returns a copy so callers cannot change the bias in use.
        float[] bias = new float[gyroBias.length];
        System.arraycopy(gyroBias, 0, bias, 0, bias.length);
        return bias;
    }

    /**
     * 指定フォルダに対し各種センサー情報を出力する
     *
     * @param folderPath 出力先フォルダ
     */
    public void saveSensorData(String folderPath) {
        if (recording) {
            synchronized (syncLock) {
                // Each file is opened for appending, so repeated saves into one folder add to the
                // existing data.
                String path_sg = folderPath + "/sg.txt";
                String path_sa = folderPath + "/sa.txt";
                String path_so = folderPath + "/so.txt";
                String path_sr = folderPath + "/sr.txt";
                String path_cr = folderPath + "/input_sensor_info.txt";
                writeSamples(gyroSamples, path_sg);
                writeSamples(accelSamples, path_sa);
                writeSamples(orientationSamples, path_so);
                writeSamples(rotationSamples, path_sr);
                // Must run before the lists are cleared, since it looks up samples by the indices
                // stored in each record.
                writeCaptureRecords(path_cr);
                if (gyroSamples != null) {
                    gyroSamples.clear();
                    gyroSeq = -1;
                }
                if (accelSamples != null) {
                    accelSamples.clear();
                    accelSeq = -1;
                }
                if (orientationSamples != null) {
                    orientationSamples.clear();
                    orientationSeq = -1;
                }
                if (rotationSamples != null) {
                    rotationSamples.clear();
                    rotationSeq = -1;
                }
                if (captureRecords != null) {
                    captureRecords.clear();
                }
            }
        }
    }

    private static void writeSamples(ArrayList<SensorSample> samples, String fullPath) {
        // An empty list writes nothing and leaves no file behind.
        if ((samples == null) || (samples.size() == 0)) {
            return;
        }
        try {
            File file = new File(fullPath);
            FileWriter fw = new FileWriter(file, true);
            BufferedWriter bw = new BufferedWriter(fw);

            for (int i = 0; i < samples.size(); i++) {
                SensorSample begin = samples.get(0);
                // Times are written relative to the first sample in the list; lines end with CRLF.
                bw.write(formatSample(samples.get(i), begin.timestamp) + "\r\n");
            }
            bw.close();
            fw.close();
        } catch (IOException e) {
            // A failed write is only printed, and saveSensorData goes on with the remaining files.
            e.printStackTrace();
        }
    }

    private static String formatSample(SensorSample sample, long begin) {
        // Index 7 prints as 00007, followed by the time offset in nanoseconds and the first three
        // values, tab-separated.
        return String.format("%1$05d", sample.index) + "\t"
                + String.format("%d", sample.timestamp - begin) + "\t"
                + String.format("%f", sample.values[0]) + "\t"
                + String.format("%f", sample.values[1]) + "\t"
                + String.format("%f", sample.values[2]);
    }

    private void writeCaptureRecords(String fullPath) {
        try {
            File file = new File(fullPath);
            FileWriter fw = new FileWriter(file, true);
            BufferedWriter bw = new BufferedWriter(fw);

            for (int i = 0; i < captureRecords.size(); i++) {
                CaptureRecord record = captureRecords.get(i);

                String text = "";
                // One line per shot: the sample columns for gyro, accelerometer, orientation and
                // rotation vector, then frameIndex padded to width 6.
                text += formatSampleAt(gyroSamples, record.gyroIndex) + "\t";
                text += formatSampleAt(accelSamples, record.accelIndex) + "\t";
                text += formatSampleAt(orientationSamples, record.orientationIndex) + "\t";
                text += formatSampleAt(rotationSamples, record.rotationIndex) + "\t";
                text += String.format("%6d", record.frameIndex);
                text += "\r\n";

                bw.write(text);
            }
            bw.close();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String formatSampleAt(ArrayList<SensorSample> samples, int index) {
        String text;
        // An empty list prints Unsupported and four dashes, keeping the five-column layout of a
        // real sample.
        if (samples.size() == 0) {
            text = "Unsupported\t-\t-\t-\t-";
        } else if (index < 0) {
            // A shot taken before any sample of this kind prints the index (-1) followed by four
            // dashes.
            text = index + "\t-\t-\t-\t-";
        } else {
            SensorSample begin = samples.get(0);
            // The stored index is always within the list, because records and samples are cleared
            // together.
            text = formatSample(samples.get(index), begin.timestamp);
        }
        return text;
    }

    private static class CaptureRecord {
        public int shotIndex;
        public int frameIndex;
        public long timestamp;
        public int gyroIndex;
        public int accelIndex;
        public int orientationIndex;
        public int rotationIndex;

        /**
         * -1 marks indices not set yet; the constructor leaves frameIndex and timestamp at 0.
         */
        CaptureRecord() {
            shotIndex = -1;
            gyroIndex = -1;
            accelIndex = -1;
            orientationIndex = -1;
            rotationIndex = -1;
        }
    }
}
