package allevo.graphics;

/**
 * Marks the classes that paint the robot's state.
 */
public interface GraphicsEnum {
}
