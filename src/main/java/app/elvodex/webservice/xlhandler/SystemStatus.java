package app.elvodex.webservice.xlhandler;

import org.springframework.stereotype.Component;

@Component
public class SystemStatus {
    // Flag that is set if the JVM hooks a shutdown
    private volatile boolean systemShuttingDown;
    /**
     * Each instance registers its own hook; the flag turns true once JVM shutdown starts.
     */
    public SystemStatus() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            this.systemShuttingDown = true;
        }));
    }

    public boolean isSystemShuttingDown() { return this.systemShuttingDown; }
}
