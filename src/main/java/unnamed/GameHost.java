package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet that GameCanvas plays for (Series 40 and CX65): the eight calls GameCanvas makes on it.
 */
public interface GameHost {
	String[] wrapText(String text, Font font, int width);
	void playSound(int sound);
	void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int color);
	int getOptionValue(byte option);
	int getCurrentLevel();
	void updateGameFlag(boolean won);
	void restartGame();
	void resumeGame();
}
