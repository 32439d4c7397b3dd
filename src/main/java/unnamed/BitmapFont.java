/*
 * Draws and measures text using two bitmap font sprite sheets, a large one (font ID 0) and a small
 * one (font ID 1), and wraps text into lines. charIndex maps a character to a glyph index. Static
 * tables, indexed first by font ID and then by glyph index or sheet row, give each glyph's width
 * and x position and each row's height and y offset. textWidth and drawText both run every
 * character through charIndex, so measured and drawn advances match. wrapText packs words using
 * textWidth and needs a constructor call first, because it reads the static game reference the
 * constructor stores.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
	/**
	 * Pixel width of each glyph, indexed by glyph index. It is also the horizontal advance, less
	 * one pixel per character in the large font.
	 */
	public static final byte[][] charWidths = {
		//Large Set
		{16, 16, 16, 16, 16, 15, 16, 16,  7, 15, 16, 15, 17, 16, 16, 16, 16, 16,
		 17, 16, 15, 15, 16, 16, 16, 17, 15, 15, 16, 15, 15, 13, 15, 14,  6,  8,
		 15,  6, 16, 14, 16, 15, 15, 12, 14, 12, 14, 15, 16, 16, 15, 14, 15,  8,
		 11, 15, 16, 16, 15, 16, 16, 15, 16, 15, 16, 17, 15, 16, 16, 16, 17, 16,
		 16, 16,  7,  7,  7,  7, 15, 17, 17, 17, 25, 15, 15, 15,  5,  5, 10},
		//Small Set
		{8, 8, 8, 8, 7, 7, 8, 8, 4, 8, 8, 8, 9, 8, 8, 8, 8, 8,
		 8, 8, 8, 8, 8, 8, 8, 8, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8,
		 8, 8, 8, 8, 8, 6, 8, 8, 4, 4, 8, 4, 9, 8, 8, 8, 8, 7,
		 8, 6, 8, 8, 8, 8, 8, 8, 8, 5, 8, 8, 5, 3, 7, 2, 3, 4,
		 4, 4, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4, 4, 4, 4, 8, 8,
		 8, 8, 13, 8, 8, 8, 4, 5, 8, 5, 6}
	};
	
	/**
	 * X of each glyph's left edge within its sheet row. The value returns to 0 at every index
	 * listed in rowStarts.
	 */
	public static final short[][] charSourceX = {
		//Large Set
		{0, 16, 32, 48, 64, 80, 96, 112, 128, 136, 152,
		 0, 15, 32, 48, 64, 80, 96, 112, 129, 145, 160,
		 0, 16, 32, 48,
		 0, 17, 32, 48, 64, 80, 94, 111, 127, 134, 143, 159,
		 0, 17, 32, 49, 64, 83, 97, 114, 129, 145,
		 0, 16, 33, 49, 64, 80,
		 0, 12, 28, 44, 61, 76, 92, 108, 123, 140,
		 0, 16, 33, 48, 65, 82, 99, 116, 132, 148,
		 0, 7, 14, 21, 28, 43, 60, 77, 94, 119, 134, 149,
		 0, 8, 19},
		//Small Set
		{0, 8, 16, 24, 32, 40, 48, 56, 66, 72, 80, 88, 96, 104, 112, 120,
		 128, 136, 144, 152, 160, 168,
		 0, 8, 16, 24, 32, 40, 47, 55, 63, 71, 79, 87, 95, 103,
		 0, 8, 16, 24, 32, 41, 48, 56, 66, 74, 80, 90, 95, 104,
		 112, 120, 128, 137, 144, 153, 160, 168,
		 0, 8, 16, 24, 32, 42, 48, 56, 65, 74, 80, 90, 95, 100,
		 105, 111, 117, 125, 133, 141, 149, 157, 165,
		 0, 8, 16, 24, 28, 32, 36, 40, 48, 56, 64, 72, 85, 93, 101, 111,
		 117, 125, 133, 143}
	};
	
	/**
	 * First glyph index of 'A', per font.
	 */
	public static final byte[] upperBase = {0, 0};
	/**
	 * First glyph index of 'a', per font: 26 in the large font and 36 in the small font, where the
	 * digits sit in between.
	 */
	public static final byte[] lowerBase = {26, 36};
	/**
	 * First glyph index of the digits, per font. The large font places '0' after '9', so '1' maps
	 * to 54 and '0' maps to 63.
	 */
	public static final byte[] digitBase = {53, 26};
	
	/**
	 * Height of each sheet row, per font, indexed by row rather than by glyph.
	 */
	public static final byte[][] charHeights = {
		{15, 15, 15, 20, 20, 20, 15, 18, 18, 18},
		{8, 8, 10, 10, 9}
	};
	
	/**
	 * Y of each row's top edge in the sheet image, per font.
	 */
	public static final int[][] rowOffsets = {
		{0, 15, 30, 45, 65, 85, 105, 120, 139, 157},
		{0, 8, 16, 26, 36}
	};
	
	/**
	 * Glyph index at which each row begins, plus one final bound. Row j holds the indices from
	 * rowStarts[j] up to but not including rowStarts[j+1].
	 */
	public static final byte[][] rowStarts = {
		{0, 11, 22, 26, 38, 48, 54, 64, 74, 86, 100},
		{0, 22, 36, 58, 81, 120}
	};
	
	/**
	 * Advance used for any character charIndex cannot map, which includes the space character.
	 */
	public static final byte[] spaceWidth = {5, 4};
	
	public Image[] fontImages;
	
	private String extraCharsLarge = "äöüàáâçèéêîïìíñòóôœùúû`'-";
	private String extraCharsSmall = "äöüàáâçèéêîïìíñòóôœùúû`'"+"\u00bf"+"\u00a1"+"-";
	
	/**
	 * Static, so every instance's wrapText uses the game passed to the most recent constructor
	 * call.
	 */
	private static KeyNames game;
	private static final String[] imageFileNames = new String[] {
	    "font_large.png",
	    "font_small.png",
	};
	
	public BitmapFont(KeyNames gameClass){
		game = gameClass;
		
		fontImages = new Image[imageFileNames.length];
		try {
			for (int i = 0; i < fontImages.length; i++) {
				// Loads each sheet as a classpath resource. If one load throws, the loop stops,
				// and that sheet and any later ones stay null.
				fontImages[i] = Image.createImage("/menu/" + imageFileNames[i]);
			}
		} catch(Exception e) {
			System.out.println(e);
		}
	}
	
	/**
	 * Returns the glyph index for a character in the given font, or -1 if the font has no glyph
	 * for it.
	 */
	public int charIndex(char singleChar, byte fontID){
		int charIndex = -1;
		if(fontID == 0){
			try{
				if((singleChar >= 65) && (singleChar <= 90)){
					charIndex = upperBase[fontID] + singleChar - 65;
				} else if((singleChar >= 97) && (singleChar <= 122)){
					charIndex = lowerBase[fontID] + singleChar - 97;
				} else if(singleChar == 48){
					charIndex = digitBase[fontID] + singleChar - 48 + 10;
				} else if((singleChar > 48) && (singleChar <= 57)){
					charIndex = digitBase[fontID] + singleChar - 48;
				} else if(singleChar == 35){
					charIndex = 52;
				} else if(singleChar == 42){
					charIndex = 53;
				} else if(singleChar == 196 || singleChar == 228){
					charIndex = 64;
				} else if(singleChar == 214 || singleChar == 246){
					charIndex = 65;
				} else if(singleChar == 252){
					charIndex = 66;
				} else if(singleChar == 220){
					charIndex = 66;
				}
				
				// Characters not matched above are looked up in the accent list, whose position i
				// maps to glyph 64 + i. If a character appears more than once, the last match
				// wins.
				if(charIndex == -1){
					for(int i = 0; i < extraCharsLarge.length(); i++){
						if(singleChar == extraCharsLarge.charAt(i)){
							charIndex = i + 64;
						}
					}
				}
			} catch(Exception e) {e.printStackTrace();}
		} else if(fontID == 1){
			try{
				if((singleChar >= 65) && (singleChar <= 90)){
					charIndex = upperBase[fontID] + singleChar - 65;
				} else if((singleChar >= 97) && (singleChar <= 122)){
					charIndex = lowerBase[fontID] + singleChar - 97;
				} else if((singleChar >= 48) && (singleChar <= 57)){
					charIndex = digitBase[fontID] + singleChar - 48;
				} else if(singleChar == 33){
					charIndex = 73;
				} else if(singleChar == 34){
					charIndex = 66;
				} else if(singleChar == 35){
					charIndex = 62;
				} else if(singleChar == 36){
					charIndex = 64;
				} else if(singleChar == 40){
					charIndex = 71;
				} else if(singleChar == 41){
					charIndex = 72;
				} else if(singleChar == 42){
					charIndex = 63;
				} else if(singleChar == 44){
					charIndex = 70;
				} else if(singleChar == 46){
					charIndex = 67;
				} else if(singleChar == 58){
					charIndex = 69;
				} else if(singleChar == 63){
					charIndex = 68;
				} else if(singleChar == 69){
					charIndex = 65;
				} else if(singleChar == 196 || singleChar == 228){
					charIndex = 74;
				} else if(singleChar == 214 || singleChar == 246){
					charIndex = 75;
				} else if(singleChar == 252){
					charIndex = 76;
				} else if(singleChar == 220){
					charIndex = 76;
				}
				
				// In the small font, the accent list starts at glyph 74, right after the
				// punctuation glyphs.
				if(charIndex == -1){
					for(int i = 0; i < extraCharsSmall.length(); i++){
						if(singleChar == extraCharsSmall.charAt(i)){
							charIndex = i + 74;
						}
					}
				}
			} catch(Exception e) {e.printStackTrace();}
		}
		
		return charIndex;
	}
	
	/**
	 * Sums the advance of every character. For example, "AB" in the large font gives 16 + 16 - 2 =
	 * 30.
	 */
	public int textWidth(String text, byte fontID){
		
		int textWidth = 0;
		for(int i = 0; i < text.length(); i++){
			byte characterWidth = 0;
			int index = charIndex(text.charAt(i), fontID);
			try {
				// Unmapped characters count as spaceWidth. An index beyond the width table adds 0.
				if(index >= 0){
					characterWidth = charWidths[fontID][index];
				} else {
					characterWidth = spaceWidth[fontID];
				}
			} catch (Exception e) {
				System.out.println(" "+index);
			}
			textWidth += characterWidth;
			if(fontID == 0){
				textWidth--;
			}
		}
		return textWidth;
	}
	/**
	 * Draws the text with its top at y. An alignVal of 1 centres it on x, 2 right-aligns it at x,
	 * and any other value treats x as the left edge.
	 */
	public void drawText(Graphics g, String text, int x, int y, byte alignVal, byte fontID){
		
		switch(alignVal){
		case 1:
			x -= textWidth(text, fontID)/2;
			break;
		case 2:
			x -= textWidth(text, fontID);
			break;
		}
		
		for(int i = 0; i < text.length(); i++){
			short sourceX = 0;
			byte row = 0;
			int rowOffset = 0;
			byte width = 0;
			byte height = 0;
			
			char curChar = text.charAt(i);
			int adjustY = 0;
			
			int index = charIndex(curChar, fontID);
			
			//Find out which row the index is on
			row = -1;
			if(index >= 0){
				// Finds the row whose half-open range [rowStarts[j], rowStarts[j+1]) contains the
				// index.
				for(int j = 0; j < rowStarts[fontID].length - 1; j++){
					if((index >= rowStarts[fontID][j]) && (index < rowStarts[fontID][j + 1])){
						row = (byte)j;
					}
				}
				
				try {
					sourceX = charSourceX[fontID][index];
					rowOffset = rowOffsets[fontID][row];
					width = charWidths[fontID][index];
					height = charHeights[fontID][row];
				} catch (Exception e) {
					System.out.println(" --- "+index);
				}
				
				//Extended characters of the small font are drawn one pixel higher
				if(fontID == 1 && index > 73){
					adjustY = -1;
				}
				
				// Clips to the glyph's rectangle and draws the whole sheet shifted so the glyph
				// lands at (x, y). For large 'B' (index 1, row 0), the sheet is drawn at x-16 and
				// clipped to 16x15. The clip is not restored, so callers must reset it before
				// drawing anything else.
				g.setClip(x, y + adjustY, width, height);
				g.clipRect(x, y + adjustY, width, height);
				
				g.drawImage(fontImages[fontID], x - sourceX, y - rowOffset + adjustY, Graphics.TOP | Graphics.LEFT);
			} else {
				width = spaceWidth[fontID];
			}
			x += width;
			if(fontID == 0){
				x--;
			}
		}
	}
	
	/**
	 * First passes the text through game.expandKeys, then splits it at spaces, hyphens and newline
	 * characters into lines narrower than width in the given font.
	 */
	public String[] wrapText(String originalString, int width, byte fontID){
		boolean processNextChar = false;
		String processedString = game.expandKeys(originalString);
		String textString = "";
		String tempTextString = "";
		Vector textStrings = new Vector();
		
		int position = 0;
		int endPosition = 0;
		int lastPosition = 0;
		
		int lengthOfWord = 0;
		
		int nextForcedLine = 0;
		int hyphenIndex = 0;
		
		int breaks = 0;
		
		int newlineIndex = processedString.indexOf(10, position);
		hyphenIndex = processedString.indexOf('-', position);
		
		while(position < processedString.length()){
			int breakIndex = processedString.indexOf(' ', position);
			
			//Check for hyphen being between current position and next space
			if(hyphenIndex > -1 && (breakIndex == -1 || hyphenIndex < breakIndex)){
				breakIndex = hyphenIndex;
				hyphenIndex = processedString.indexOf('-', breakIndex + 1);
			}
			
			//Check for line break
			if(breakIndex > -1 && (newlineIndex == -1 || breakIndex < newlineIndex)){
				// The space or hyphen stays at the end of the word, so it is counted in the width
				// and kept on the line.
				endPosition = breakIndex + 1;
			} else if(newlineIndex > -1 && (breakIndex == -1 || newlineIndex < breakIndex)){
				// The line is forced to end at a newline or at the end of the text. The newline
				// itself is skipped later.
				endPosition = newlineIndex;
				processNextChar = true;
			} else {
				endPosition = processedString.length();
				processNextChar = true;
			}
			
			String currentWord = processedString.substring(position, endPosition);
			
			// The comparison is strict, so a line exactly width pixels wide wraps. A word too wide
			// on its own is never split. For "AB CD" in the large font with width 40, "AB "
			// measures 34 and fits, but "AB CD" measures 64, so the result is {"AB ", "CD"}.
			if(textWidth(textString + currentWord,fontID) < width){
				textString += currentWord;
			} else {
				textStrings.addElement(new String(textString));
				textString = currentWord;
			}
			
			position = endPosition;
			
			// After a forced end, the line is pushed, and both searches restart past the skipped
			// character.
			if(processNextChar){
				position++;
				textStrings.addElement(new String(textString));
			
				newlineIndex = processedString.indexOf(10, position);
				hyphenIndex = processedString.indexOf('-', position);
				textString = "";
				processNextChar = false;
			}
		}
		if(textString.length() > 0){
			textStrings.addElement(textString);
		}
		String[] endStrings = new String[textStrings.size()];
		textStrings.copyInto(endStrings);
		return endStrings;
	}
}
