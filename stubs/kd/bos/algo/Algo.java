// Stand-in for the host platform's data set engine.
package kd.bos.algo;

public class Algo {
    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
