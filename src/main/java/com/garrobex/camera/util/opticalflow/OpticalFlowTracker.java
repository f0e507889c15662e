/*
 * Measures how far a grayscale image stream has moved by tracking corner points inside a 360 by
 * 360 window around a given center. The first call, and the first after reset, detects corners in
 * that crop. Each call then runs pyramidal Lucas-Kanade flow from the previous crop to the new
 * one, averages the motion of the found points, and adds it to a running shift kept between calls.
 */
package com.garrobex.camera.util.opticalflow;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.Video;

public class OpticalFlowTracker {
    private static int maxCorners = 300;
	private static int windowWidth = 360;
	private static int windowHeight = 360;
	Mat currFrame = new Mat();
	private Mat prevFrame;
	private boolean firstFrame = true;
	private Point cumulativeShift = new Point(0.0,0.0);
	private int[] pointCoords = new int[maxCorners*2];

	//caching some memory for fast access
	MatOfPoint2f prevPts;
	MatOfPoint2f nextPts;
	List<Byte> status;
	Point[] nextPointArray;
	Point[] prevPointArray;

    public OpticalFlowTracker() {
    }

    /**
     * Expects one byte per pixel, width times height, and returns the running shift x and y
     * truncated to int, a zero, and how many points were followed this call.
     */
    public int[] track (byte[] bytes, int width, int height, int cx, int cy) {
    	int[] results = new int[4];
		Point delta = new Point(0.0,0.0);
		Point deltaTotal = new Point(0.0,0.0);
    	Mat mat = new Mat(height, width, org.opencv.core.CvType.CV_8UC1);
    	mat.put (0, 0, bytes);

		// Clamps the window inside the frame: for width 640 and cx 600, xStart is 420, and since
		// 420 plus 360 is 780, past 640, it moves to 280.
		int xStart = cx - windowWidth/2;
		int yStart = cy - windowHeight/2;

		if (xStart < 0) {
			xStart = 0;
		}
		if (yStart < 0) {
			yStart = 0;
		}
		if (xStart + windowWidth > width) {
			xStart = width - windowWidth;
		}
		if (yStart + windowHeight > height) {
			yStart = height - windowHeight;
		}
    	currFrame.release();
    	currFrame = mat.submat(yStart, yStart+windowHeight, xStart, xStart+windowWidth);
    	mat.release();

    	MatOfPoint corners = new MatOfPoint();
    	MatOfByte status;
		MatOfFloat err;


		// Features are detected on the first call, after reset, or while none have been found yet.
		// Later calls keep following the same points, and the shift restarts from zero.
		if (firstFrame) {
			if (prevFrame != null) {
				prevFrame.release();
			}
			prevFrame = currFrame.clone();
			firstFrame = false;
			cumulativeShift.x = 0;
			cumulativeShift.y = 0;

			prevPts = new MatOfPoint2f(new Point());
			nextPts = new MatOfPoint2f(new Point());

			Imgproc.goodFeaturesToTrack(currFrame, corners, maxCorners, 0.1, 10);
			// With no corners the result is all zeros and firstFrame returns to true, so the next
			// call tries detection again.
			if(corners.total() == 0) {
				results[0] = 0;
				results[1] = 0;
				results[2] = 0;
				results[3] = 0;
				corners.release();
				firstFrame = true;
				return results;
			}
			corners.convertTo(prevPts, org.opencv.core.CvType.CV_32FC2);
			corners.release();
		}
    	status = new MatOfByte();
    	err = new MatOfFloat();
    	Video.calcOpticalFlowPyrLK(prevFrame, currFrame, prevPts, nextPts, status, err);
    	this.status = status.toList();
    	status.release();
    	err.release();

    	int count = 0;

    	nextPointArray = nextPts.toArray();
    	prevPointArray = prevPts.toArray();

		for (int i = 0; i < nextPts.toArray().length; i++) {
			if (this.status.get(i) == 1) {
				count++;
				Point currPt = nextPointArray[i];
				Point prevPt = prevPointArray[i];

				pointCoords[i*2] = (int) currPt.x;
				pointCoords[i*2+1] = (int) currPt.y;

				delta.x = (currPt.x - prevPt.x);
				delta.y = (currPt.y - prevPt.y);
				deltaTotal.x = deltaTotal.x + delta.x;
				deltaTotal.y = deltaTotal.y + delta.y;
			}
		}

		// For example, points moving by (3, 1) and (5, -1) average to (4, 0); with none tracked,
		// the shift is unchanged.
		if (count != 0) {
			deltaTotal.x = deltaTotal.x / count;
			deltaTotal.y = deltaTotal.y / count;
		}

		cumulativeShift.x += deltaTotal.x;
		cumulativeShift.y += deltaTotal.y;
		// All next positions, including lost ones, become the starting points of the next call.
		nextPts.copyTo(prevPts);
    	prevFrame.release();
    	prevFrame = currFrame.clone();

		results[0] = (int)cumulativeShift.x;
		results[1] = (int)cumulativeShift.y;
		results[2] = 0;
    	results[3] = count;


    	return results;
    }

	public void reset() {
		firstFrame = true;
	}

    public void release() {
    }
}
