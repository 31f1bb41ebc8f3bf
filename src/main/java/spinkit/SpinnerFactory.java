/*
 * Maps a spinner Style to a newly built animation object, with one class per style, so every call
 * returns a fresh instance. A style with no case yields null. A null style throws
 * NullPointerException from the enum switch.
 */
package spinkit;

import com.github.ybq.android.spinkit.Style;

import spinneranim.SpinnerAnimation;

import spinnerstyles.ChasingDotsAnimation;
import spinnerstyles.CircleAnimation;
import spinnerstyles.CubeGridAnimation;
import spinnerstyles.DoubleBounceAnimation;
import spinnerstyles.FadingCircleAnimation;
import spinnerstyles.FoldingCubeAnimation;
import spinnerstyles.MultiplePulseAnimation;
import spinnerstyles.MultiplePulseRingAnimation;
import spinnerstyles.PulseAnimation;
import spinnerstyles.PulseRingAnimation;
import spinnerstyles.RotatingCircleAnimation;
import spinnerstyles.RotatingPlaneAnimation;
import loading.ThreeBounceAnimation;
import spinnerstyles.WanderingCubesAnimation;
import spinnerstyles.WaveAnimation;

public class SpinnerFactory {
    public static SpinnerAnimation createSpinner(Style style) {
        // Stays null when the style has no case below, so callers must check the result.
        SpinnerAnimation spinnerAnim = null;
        switch (style) {
            case ROTATING_PLANE:
                spinnerAnim = new RotatingPlaneAnimation();
                break;
            case DOUBLE_BOUNCE:
                spinnerAnim = new DoubleBounceAnimation();
                break;
            case WAVE:
                spinnerAnim = new WaveAnimation();
                break;
            case WANDERING_CUBES:
                spinnerAnim = new WanderingCubesAnimation();
                break;
            case PULSE:
                spinnerAnim = new PulseAnimation();
                break;
            case CHASING_DOTS:
                spinnerAnim = new ChasingDotsAnimation();
                break;
            // Unlike every other style here, this animation class comes from the loading package
            // rather than spinnerstyles.
            case THREE_BOUNCE:
                spinnerAnim = new ThreeBounceAnimation();
                break;
            case CIRCLE:
                spinnerAnim = new CircleAnimation();
                break;
            case CUBE_GRID:
                spinnerAnim = new CubeGridAnimation();
                break;
            case FADING_CIRCLE:
                spinnerAnim = new FadingCircleAnimation();
                break;
            case FOLDING_CUBE:
                spinnerAnim = new FoldingCubeAnimation();
                break;
            case ROTATING_CIRCLE:
                spinnerAnim = new RotatingCircleAnimation();
                break;
            case MULTIPLE_PULSE:
                spinnerAnim = new MultiplePulseAnimation();
                break;
            case PULSE_RING:
                spinnerAnim = new PulseRingAnimation();
                break;
            case MULTIPLE_PULSE_RING:
                spinnerAnim = new MultiplePulseRingAnimation();
                break;
            // Any Style constant not listed above ends here and the method returns null.
            default:
                break;
        }
        return spinnerAnim;
    }
}
