// Stand-in for the host platform's data set context; the data sets of this stand-in need no closing.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
