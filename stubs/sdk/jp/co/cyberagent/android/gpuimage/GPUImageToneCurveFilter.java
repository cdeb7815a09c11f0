// Stand-in for GPUImage for Android 1.x GPUImageToneCurveFilter (OpenGL does not run here): maps
// each channel through the tone curves of a Photoshop curve file (.acv), first the red, green or
// blue curve, then the composite RGB one. The curves pass smoothly (a natural cubic spline)
// through their points.
package jp.co.cyberagent.android.gpuimage;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GPUImageToneCurveFilter extends GPUImageFilter {

	/** Composite, red, green, blue: 256 outputs each, all straight lines until a file is read. */
	private final int[][] curves = new int[4][];

	public GPUImageToneCurveFilter() {
		for (int i = 0; i < curves.length; i++)
			curves[i] = table(new int[0][]);
	}

	/**
	 * Reads a curve file: big-endian shorts, the version and the number of curves, then per curve
	 * the number of points and each point as (output, input).
	 */
	public void setFromCurveFileInputStream(InputStream input) {
		try {
			DataInputStream in = new DataInputStream(input);
			try {
				in.readShort();
				int count = in.readShort();
				for (int c = 0; c < count; c++) {
					int[][] points = new int[in.readShort()][];
					for (int p = 0; p < points.length; p++) {
						int output = in.readShort();
						points[p] = new int[] { in.readShort(), output };
					}
					if (c < curves.length)
						curves[c] = table(points);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e("GPUImageToneCurveFilter", "curve file not read", e);
		}
	}

	@Override
	void apply(int[] pixels, int width, int height) {
		int[] rgb = curves[0];
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			pixels[i] = (c & 0xff000000) | (rgb[curves[1][(c >> 16) & 0xff]] << 16)
					| (rgb[curves[2][(c >> 8) & 0xff]] << 8) | rgb[curves[3][c & 0xff]];
		}
	}

	/** The curve through the (input, output) points, sorted by input, for inputs 0 to 255. */
	private static int[] table(int[][] points) {
		int n = points.length;
		int[] table = new int[256];
		if (n < 2) {
			for (int v = 0; v < 256; v++)
				table[v] = n == 0 ? v : points[0][1];
			return table;
		}
		java.util.Arrays.sort(points, new java.util.Comparator<int[]>() {
			public int compare(int[] a, int[] b) {
				return a[0] - b[0];
			}
		});
		double[] x = new double[n], y = new double[n], d2 = new double[n], u = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = points[i][0];
			y[i] = points[i][1];
		}
		// Second derivatives of the natural spline (zero at both ends), by the tridiagonal sweep.
		for (int i = 1; i < n - 1; i++) {
			double sig = (x[i] - x[i - 1]) / (x[i + 1] - x[i - 1]);
			double p = sig * d2[i - 1] + 2;
			d2[i] = (sig - 1) / p;
			double slopes = (y[i + 1] - y[i]) / (x[i + 1] - x[i]) - (y[i] - y[i - 1]) / (x[i] - x[i - 1]);
			u[i] = (6 * slopes / (x[i + 1] - x[i - 1]) - sig * u[i - 1]) / p;
		}
		for (int k = n - 2; k >= 0; k--)
			d2[k] = d2[k] * d2[k + 1] + u[k];
		int k = 0;
		for (int v = 0; v < 256; v++) {
			double out;
			if (v <= x[0]) {
				out = y[0];
			} else if (v >= x[n - 1]) {
				out = y[n - 1];
			} else {
				while (v > x[k + 1])
					k++;
				double h = x[k + 1] - x[k], a = (x[k + 1] - v) / h, b = (v - x[k]) / h;
				out = a * y[k] + b * y[k + 1] + ((a * a * a - a) * d2[k] + (b * b * b - b) * d2[k + 1]) * h * h / 6;
			}
			table[v] = (int) Math.max(0, Math.min(255, Math.round(out)));
		}
		return table;
	}
}
