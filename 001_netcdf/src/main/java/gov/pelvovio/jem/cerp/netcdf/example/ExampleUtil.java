package gov.pelvovio.jem.cerp.netcdf.example;

/**
 * Reproduces the formula used to fill the example data, so read values can be checked exactly.
 */
public final class ExampleUtil {
  public static float getValue(int p_TimeIndex, int p_YIndex, int p_XIndex) {
    // for testing we will create a grid using a simple
    // mathematical formula. and not just use random numbers

    int x = 150 - p_XIndex;
    int y = 200 - p_YIndex;
    int t = 5 - p_TimeIndex;

    // Centred on cell (150, 200) at step 5, where the result is log(1) = 0.
    return (float) Math.log(x * x + y * y + Math.abs(t * t * x * y) + 1);
  }

  private ExampleUtil() {

  }
}
