package info.zenromex.theotown.tools;

/**
 * Declares stepping back and forth through frames, and whether any exist.
 */
public interface FrameCollectionTool {

    void nextFrame();
    
    void prevFrame();
    
    boolean hasFrames();
    
}
