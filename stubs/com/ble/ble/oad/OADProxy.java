// Stand-in for com.ble.ble.oad.OADProxy of the vendor BLE SDK: writes a firmware image to a connected
// device block by block (over-the-air download) and reports to an OADListener on the main thread.
package com.ble.ble.oad;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ble.ble.BleService;
import com.ble.ble.SimulatedDevices;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class OADProxy {

    /** Image bytes per block. */
    private static final int BLOCK_SIZE = 16;
    /** onInterrupted reasons: the image file could not be read; the device is not connected. */
    private static final int REASON_FILE = 1;
    private static final int REASON_LINK = 2;
    /** The device reports its check of the image this long after the last block. */
    private static final long STATUS_DELAY = 200;

    private final BleService mService;
    private final OADListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAddress;
    private byte[] mImage;
    private int mOffset;
    private int mInterval;
    private long mStart;
    private boolean mProgramming;

    private final Runnable mWriteBlock = new Runnable() {
        @Override
        public void run() {
            long time = SystemClock.elapsedRealtime() - mStart;
            int end = Math.min(mOffset + BLOCK_SIZE, mImage.length);
            byte[] block = Arrays.copyOfRange(mImage, mOffset, end);
            if (!SimulatedDevices.writeImage(mService, mAddress, mOffset, block)) {
                mProgramming = false;
                mListener.onInterrupted(mAddress, REASON_LINK, mOffset / BLOCK_SIZE, time);
                return;
            }
            mOffset = end;
            mListener.onBlockWrite(block);
            mListener.onProgressChanged(mAddress, mOffset, mImage.length, time);
            if (mOffset < mImage.length) {
                mHandler.postDelayed(this, mInterval);
                return;
            }
            mProgramming = false;
            mListener.onFinished(mAddress, mImage.length, time);
            final String address = mAddress;
            final int status = SimulatedDevices.finishImage(mService, address);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListener.onStatusChange(address, status);
                }
            }, STATUS_DELAY);
        }
    };

    OADProxy(BleService service, OADListener listener) {
        mService = service;
        mListener = listener;
    }

    /**
     * Reads the image (a file path, or an asset path when fromAssets) for the connected device at
     * address; then onPrepared, or onInterrupted if the file or the device is missing.
     */
    public void prepare(final String address, String filePath, boolean fromAssets) {
        int failure = 0;
        byte[] image = null;
        if (mService.getBluetoothGatt(address) == null) {
            failure = REASON_LINK;
        } else {
            try {
                image = read(fromAssets ? mService.getAssets().open(filePath) : new FileInputStream(filePath));
            } catch (IOException e) {
                e.printStackTrace();
                failure = REASON_FILE;
            }
        }
        mAddress = address;
        mImage = image;
        final int reason = failure;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (reason == 0) {
                    mListener.onPrepared(address);
                } else {
                    mListener.onInterrupted(address, reason, 0, 0);
                }
            }
        });
    }

    /** Writes one block every interval ms, from the start of the prepared image. */
    public void startProgramming(int interval) {
        if (mImage == null) {
            return;
        }
        mInterval = interval;
        mOffset = 0;
        mStart = SystemClock.elapsedRealtime();
        mProgramming = true;
        mHandler.removeCallbacks(mWriteBlock);
        mHandler.post(mWriteBlock);
    }

    public void stopProgramming() {
        mProgramming = false;
        mHandler.removeCallbacks(mWriteBlock);
    }

    public boolean isProgramming() {
        return mProgramming;
    }

    /** Stops and drops the image; no listener call follows. */
    public void release() {
        stopProgramming();
        mHandler.removeCallbacksAndMessages(null);
        mImage = null;
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
