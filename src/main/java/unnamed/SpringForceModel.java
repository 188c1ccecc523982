/*
 * A damped spring pulling a value toward finalPosition. update gives the value and velocity after
 * some milliseconds, for an over-, critically or under-damped spring. A motion counts as settled
 * when its speed and distance are under the thresholds, set for a smallest visible change of 1.
 */
package unnamed;

public final class SpringForceModel {
    public double finalPosition;
    public double valueThreshold = 0.75;
    public double velocityThreshold = 0.75 * 62.5;
    private final double naturalFrequency;
    private final double dampingRatio;

    public SpringForceModel(double finalPosition, double stiffness, double dampingRatio) {
        this.finalPosition = finalPosition;
        this.naturalFrequency = Math.sqrt(stiffness);
        this.dampingRatio = dampingRatio;
    }

    public final MotionState update(double value, double velocity, long deltaMs) {
        double t = deltaMs / 1000.0;
        double w = this.naturalFrequency;
        double z = this.dampingRatio;
        double x0 = value - this.finalPosition;
        double x;
        double v;
        if (z > 1) {
            double root = w * Math.sqrt(z * z - 1);
            double r1 = -z * w + root;
            double r2 = -z * w - root;
            double c2 = (r1 * x0 - velocity) / (r1 - r2);
            double c1 = x0 - c2;
            x = c1 * Math.exp(r1 * t) + c2 * Math.exp(r2 * t);
            v = c1 * r1 * Math.exp(r1 * t) + c2 * r2 * Math.exp(r2 * t);
        } else if (z == 1) {
            double c2 = velocity + w * x0;
            double decay = Math.exp(-w * t);
            x = (x0 + c2 * t) * decay;
            v = (c2 - w * (x0 + c2 * t)) * decay;
        } else {
            double wd = w * Math.sqrt(1 - z * z);
            double sinC = (velocity + z * w * x0) / wd;
            double decay = Math.exp(-z * w * t);
            x = decay * (x0 * Math.cos(wd * t) + sinC * Math.sin(wd * t));
            v = -z * w * x + decay * wd * (sinC * Math.cos(wd * t) - x0 * Math.sin(wd * t));
        }
        return new MotionState((float) (x + this.finalPosition), (float) v);
    }
}
