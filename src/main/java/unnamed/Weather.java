/*
 * Draws falling snow and lightning flashes on a 240x320 screen, with all state held in static
 * fields. `init` must run before `drawSnow`, because it allocates the 60-particle arrays with
 * random positions, speeds and sizes. Each `drawSnow` call moves, wraps and draws every particle
 * while a countdown picks new wind gusts. `startFlash` arms a 50-call flash. While the flash is
 * on, each `drawFlash` call may tint the screen and may draw a newly generated bolt with up to two
 * branches, until the timer runs out.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Weather
{
    private static int particleCount;
    private static int wind;
    private static int gustTimer;
    private static int[] xPos;
    private static int[] yPos;
    private static byte[] fallSpeed;
    private static byte[] driftSpeed;
    private static int[] sizes;
    private static final Random random;
    private static int width;
    private static int height;
    private static int[] boltMain;
    private static int[] boltLeft;
    private static int[] boltRight;
    static boolean flashing;
    private static int flashTimer;
    
    static {
        Weather.particleCount = 60;
        Weather.wind = 0;
        Weather.gustTimer = 0;
        Weather.xPos = null;
        Weather.yPos = null;
        Weather.fallSpeed = null;
        Weather.driftSpeed = null;
        Weather.sizes = null;
        Weather.width = 240;
        Weather.height = 320;
        random = new Random();
    }
    
    /**
     * The arrays are sized by `particleCount` (60).
     */
    public static void init(final int count) {
        Weather.wind = 0;
        Weather.gustTimer = 0;
        Weather.xPos = new int[Weather.particleCount];
        Weather.yPos = new int[Weather.particleCount];
        Weather.fallSpeed = new byte[Weather.particleCount];
        Weather.driftSpeed = new byte[Weather.particleCount];
        Weather.sizes = new int[Weather.particleCount];
        for (int i = 0; i < Weather.particleCount; ++i) {
            // `nextInt()` % 100 lies in -99..99, so x starts in -237..237 and y in -316..316.
            // Negative x values are wrapped by `drawSnow`.
            Weather.xPos[i] = Weather.random.nextInt() % 100 * 240 / 100;
            Weather.yPos[i] = Weather.random.nextInt() % 100 * 320 / 100;
            // Truncating division gives a fall speed of 6 + (-5..5), so 1..11. Drift is 3 +
            // (-4..4), so -1..7, and size is `nextInt()` % 2, which is -1, 0 or 1.
            Weather.fallSpeed[i] = (byte)(6 + Weather.random.nextInt() % 100 * 6 / 100);
            Weather.driftSpeed[i] = (byte)(3 + Weather.random.nextInt() % 100 * 5 / 100);
            Weather.sizes[i] = (byte)(Weather.random.nextInt() % 2);
        }
    }
    
    public static void drawSnow(final Graphics graphics, int digit) {
        int randomValue = 0;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        // When the countdown reaches 1, a new gust lasts 200 + (-79..79), so 121..279 calls, with
        // a wind of -9..9.
        if (Weather.gustTimer > 1) {
            --Weather.gustTimer;
        }
        else {
            Weather.gustTimer = 200 + Weather.random.nextInt() % 100 * 80 / 100;
            Weather.wind = Weather.random.nextInt() % 100 * 10 / 100;
        }
        for (int i = 0; i < Weather.particleCount; ++i) {
            // One random int is drawn every nine particles and then peeled one decimal digit at a
            // time. A negative value yields digits from -9 to 0, all of which count as below 2.
            if (i % 9 == 0) {
                randomValue = Weather.random.nextInt();
            }
            Weather.yPos[i] += Weather.fallSpeed[i];
            // Flakes that fall past the bottom restart at the top row.
            if (Weather.yPos[i] > 320) {
                Weather.yPos[i] = 0;
            }
            Weather.xPos[i] += Weather.driftSpeed[i] + Weather.wind;
            // Horizontal wrap: past 240 a flake goes back to 0, and below 0 it gains 240.
            if (Weather.xPos[i] > 240) {
                Weather.xPos[i] = 0;
            }
            if (Weather.xPos[i] < 0) {
                Weather.xPos[i] += 240;
            }
            // one decimal digit of the random value nudges the drift
            digit = randomValue % 10;
            randomValue /= 10;
            if (digit > 8) {
                ++Weather.driftSpeed[i];
            }
            if (digit < 2) {
                --Weather.driftSpeed[i];
            }
            // Drift is clamped: negative values become 0, and anything above 5 drops back to 4.
            if (Weather.driftSpeed[i] < 0) {
                Weather.driftSpeed[i] = 0;
            }
            if (Weather.driftSpeed[i] > 5) {
                Weather.driftSpeed[i] = 4;
            }
            // Wind also shifts the drawn y, though it never changes the stored position.
            graphics.drawRect(Weather.xPos[i], Weather.yPos[i] + Weather.wind, Weather.sizes[i], Weather.sizes[i]);
        }
    }
    
    static void startFlash() {
        Weather.flashing = true;
        // The flash lasts 50 `drawFlash` calls.
        Weather.flashTimer = 50;
    }
    
    static void drawFlash(Graphics graphics) {
        if (Weather.flashing) {
            // Uses the screen size, which each new bolt sets again.
            graphics.setClip(0, 0, Weather.width, Weather.height);
            // There is a 12% chance per call of a full-screen tint, with red and green in 192..255
            // and full blue.
            if (Math.abs(Weather.random.nextInt() % 100) < 12) {
                final int shade = Math.abs(Weather.random.nextInt() % 64) + 192;
                graphics.setColor(shade, shade, 255);
                graphics.fillRect(0, 0, Weather.width, Weather.height);
            }
            // There is a 50% chance per call that a fresh bolt is generated and drawn; otherwise
            // no bolt appears that call.
            if (Math.abs(Weather.random.nextInt() % 100) < 50) {
                Weather.width = 240;
                Weather.height = 320;
                Weather.boltMain = new int[320];
                Weather.boltLeft = new int[Weather.height];
                Weather.boltRight = new int[Weather.height];
                // The main bolt starts in a random column, 0..239, and wanders one pixel left or
                // right on each following row.
                Weather.boltMain[0] = Math.abs(Weather.random.nextInt() % Weather.width);
                Weather.boltLeft[0] = Weather.boltMain[0];
                Weather.boltRight[0] = Weather.boltMain[0];
                // rows where the two branches split off the main bolt and where they stop
                final int leftStart = Math.abs(Weather.random.nextInt() % (Weather.height - 2)) + 2;
                final int rightStart = Math.abs(Weather.random.nextInt() % (Weather.height - 2)) + 2;
                // Each branch ends between 1 and 160 rows after its start, because (0..319) >> 1
                // gives 0..159.
                final int leftEnd = leftStart + (Math.abs(Weather.random.nextInt() % Weather.height) >> 1) + 1;
                final int rightEnd = rightStart + (Math.abs(Weather.random.nextInt() % Weather.height) >> 1) + 1;
                for (int row = 1; row < Weather.height; ++row) {
                    Weather.boltMain[row] = Weather.boltMain[row - 1] + ((Math.abs(Weather.random.nextInt() % 10) > 5) ? 1 : -1);
                    Weather.boltLeft[row] = -1;
                    Weather.boltRight[row] = -1;
                }
                // A branch starts at the main bolt's column on its split row. The start row is at
                // least 2, so the row - 2 lookups stay in range.
                Weather.boltLeft[leftStart] = Weather.boltMain[leftStart];
                for (int row = leftStart + 1; row < Weather.height; ++row) {
                    // Both branches use the same rule. If the last step went left, the next step
                    // goes left or stays put; otherwise it stays put or goes right.
                    if (Weather.boltLeft[row - 2] > Weather.boltLeft[row - 1]) {
                        Weather.boltLeft[row] = Weather.boltLeft[row - 1] + ((Math.abs(Weather.random.nextInt() % 10) > 5) ? -1 : 0);
                    }
                    else {
                        Weather.boltLeft[row] = Weather.boltLeft[row - 1] + ((Math.abs(Weather.random.nextInt() % 10) > 5) ? 0 : 1);
                    }
                }
                Weather.boltRight[rightStart] = Weather.boltMain[rightStart];
                for (int row = rightStart + 1; row < Weather.height; ++row) {
                    if (Weather.boltRight[row - 2] > Weather.boltRight[row - 1]) {
                        Weather.boltRight[row] = Weather.boltRight[row - 1] + ((Math.abs(Weather.random.nextInt() % 10) > 5) ? -1 : 0);
                    }
                    else {
                        Weather.boltRight[row] = Weather.boltRight[row - 1] + ((Math.abs(Weather.random.nextInt() % 10) > 5) ? 0 : 1);
                    }
                }
                // Rows at or past each branch's end are set to -1, which the draw step skips.
                for (int row = leftEnd; row < Weather.height; ++row) {
                    Weather.boltLeft[row] = -1;
                }
                for (int row = rightEnd; row < Weather.height; ++row) {
                    Weather.boltRight[row] = -1;
                }
                for (int row = 1; row < Weather.height; ++row) {
                    // Only columns 2 to `width` - 3 are drawn, which skips -1 rows and any points
                    // that drift off screen. Each point is a white pixel with a coloured pixel on
                    // either side.
                    if (Weather.boltMain[row] >= 2 && Weather.boltMain[row] < Weather.width - 2) {
                        graphics.setColor(9498879);
                        graphics.drawLine(Weather.boltMain[row] - 1, row, Weather.boltMain[row] - 1, row);
                        graphics.drawLine(Weather.boltMain[row] + 1, row, Weather.boltMain[row] + 1, row);
                        graphics.setColor(-1);
                        graphics.drawLine(Weather.boltMain[row], row, Weather.boltMain[row], row);
                    }
                    if (Weather.boltLeft[row] >= 2 && Weather.boltLeft[row] < Weather.width - 2) {
                        graphics.setColor(9498879);
                        graphics.drawLine(Weather.boltLeft[row] - 1, row, Weather.boltLeft[row] - 1, row);
                        graphics.drawLine(Weather.boltLeft[row] + 1, row, Weather.boltLeft[row] + 1, row);
                        graphics.setColor(-1);
                        graphics.drawLine(Weather.boltLeft[row], row, Weather.boltLeft[row], row);
                    }
                    if (Weather.boltRight[row] >= 2 && Weather.boltRight[row] < Weather.width - 2) {
                        graphics.setColor(9498879);
                        graphics.drawLine(Weather.boltRight[row] - 1, row, Weather.boltRight[row] - 1, row);
                        graphics.drawLine(Weather.boltRight[row] + 1, row, Weather.boltRight[row] + 1, row);
                        graphics.setColor(-1);
                        graphics.drawLine(Weather.boltRight[row], row, Weather.boltRight[row], row);
                    }
                }
            }
            // Once the timer reaches zero, flashing stops and `drawFlash` draws nothing until
            // `startFlash` is called again.
            if (--Weather.flashTimer <= 0) {
                Weather.flashTimer = 0;
                Weather.flashing = false;
            }
        }
    }
}
