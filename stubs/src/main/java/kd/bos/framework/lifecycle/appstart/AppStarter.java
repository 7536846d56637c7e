package kd.bos.framework.lifecycle.appstart;

/**
 * Stand-in for the platform's boot hook; the host calls start() once when the application starts.
 */
public interface AppStarter {

    void start();
}
