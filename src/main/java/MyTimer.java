/**
 * Smooths the frame time: the average of the last few frame times in ms.
 */
public class MyTimer {
	final int WINDOW = 8;
	double[] times = new double[WINDOW];
	int count = 0;

	double updateAverage(double dt) {
		times[count % WINDOW] = dt;
		count++;
		int n = Math.min(count, WINDOW);
		double sum = 0;
		for (int i = 0; i < n; i++) {
			sum += times[i];
		}
		return sum / n;
	}
}
