package tortanix.client;

import android.graphics.Point;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public interface ChessPieceAnimation {
    /**
     * Interface fields are static, so all implementations share this one single-thread scheduler.
     */
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Get the current position of the animation.
     * (during animation, not necessarily the position of destination)
     * @return the position of the animation 
     */
    Point getPosition();
    
    int getDegree();
    
    boolean isFinished();
    
    void start(View view);

    void stop(View view);
}
