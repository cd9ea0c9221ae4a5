import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
   public static int status;
   public static int[][] boardCells;
   public static boolean gameStarted;
   public static boolean pendingExit;
   public static byte requestedFontIndex;
   public static byte defaultFontIndex;
   public static int[][] cellGrid;
   public static boolean needsRepaint;
   public static boolean keyConsumed;
   public static boolean motionEnabled = true;
   public static boolean clickPending;
   public static boolean repeatLocked;
   public static int gameMode;
   public static int turnCounter;
   public static int[][] levelTable;
   public static int[] itemThresholds;
   public static int[] itemValues;
   public static boolean compactLayout;
   public static boolean isAlternateHud;
   public static boolean exitTriggered;
   public static boolean overlayActive;
   public static boolean countdownActive;
   public static boolean alphaSupported;
   public static Image[] decorImages;
   public static int[][] slotItems;
   public static Image backBuffer;
   public static int bgX;
   public static int bgY;
   public static int barFill;
   public static int alternateIndex;
   public static int messageTimer;
   public static int cursorFrame;
   public static int[] labelOffsets;
   public static int[] slotOffsets;
   public static int itemProgress;
   public static int specialProgress;
   public static int footerOffset;
   public static int fallSpeed;
   public static boolean timerHidden;
   public static int[] levelNumbers;
   public static int textPadding;
   public static TextFont[] fonts3;
   public static Image slotImage;
   public static int[][] projectiles;
   public static Image spriteSheet;
   public static int[] dialogImgPtr;
   public static Image[] edgeImages;
   public static int[] edgeHeights;
   public static int[] edgeTileSteps;
   private static int screenHeight;
   private static int menuY;
   public static int score;
   public static int labelCount;
   public static int labelGap;
   public static Image labelBackground;
   public static int labelBgHeight;
   public static int labelBgEdge;
   public static int labelAreaHeight;
   public static Image[] labelIcons;
   public static int barTileWidth;
   public static int barWidth;
   public static Image[] barImages;
   public static int hudScroll;
   public static int[] labelWidths;
   public static int[] labelX;
   public static int labelTextY;
   public static int pendingKey;
   public static String[] menuTexts;
   public static Image[] buttonImages2;
   public static int[][] decorItems;
   public static int menuFontIndex;
   public static int slotCount;
   public static int slotSpacing;
   public static Image timerImage;
   public static Image backBuffer2;
   public static Image altBuffer;
   public static Image panelFrame;
   public static int buttonHeight;
   public static int buttonWidth;
   public static int borderPx;
   public static int[] frameTileHeights;
   public static int[] frameTileWidths;
   public static int cursorFrameCount;
   public static Image cursorImage;
   public static int[] cursorInfo;
   public static int cursorX;
   public static int cursorY;
   public static String[][] helpLines;
   public static int[] helpMargins;
   public static int meterHeight;
   public static int meterWidth;
   public static int meterFill;
   public static boolean pointerKeyPending;
   private static int screenWidth;
   private static int areaHeight;

   private static void paintAll(Graphics g) {
      // The screen is cleared to black first. Each later call paints over the ones before it, so
      // changing this order changes what ends up on top.
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      paintLabels(g);
      if (backBuffer != null) {
         g.setClip(0, 0, screenWidth, screenHeight);
         g.drawImage(backBuffer, bgX, bgY, 20);
      } else {
         drawGrid(g, bgX, bgY);
      }

      paintObjects(g);
      paintEffects(g);
      paintSprites(g);
      paintItems(g);
      drawMinimap(g);
      if (!overlayActive && !compactLayout) {
         paintEdge(g, 1, screenHeight - borderPx);
      }

      // Soft keys are hidden while an overlay is shown or after exit. A countdown passes -1 as the
      // second key.
      if (!overlayActive && !exitTriggered) {
         if (countdownActive) {
            paintSoftKeys(g, 0, -1);
         } else {
            paintSoftKeys(g, 0, 2);
         }
      }

      paintOptionList(g);
   }

   private static void paintSprites(Graphics g) {
      if (projectiles == null) {
         return;
      }
      if (spriteSheet == null) {
         return;
      }
      for (int index = 0; index < projectiles.length; ++index) {
         int[] sprite;
         // [0], [1]: position, [2]: frame + 1, [3]: visible, [4], [5]: fixed-point offsets
         if ((sprite = projectiles[index])[3] > 0) {
            // The stored frame is one-based, so 1 is subtracted. The fixed-point offsets are
            // converted before being added to the position.
            paintSpriteAt(g, spriteSheet, dialogImgPtr, sprite[2] - 1, sprite[0] + getCount(sprite[4]), sprite[1] + getCount(sprite[5]), 3);
         }
      }
   }

   private static void paintEdge(Graphics g, int id, int y) {
      if (edgeImages != null && edgeImages[id] != null) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         if (clipIntersect(g, 0, y, screenWidth, edgeHeights[id], clipX, clipY, clipWidth, clipHeight)) {
            // edgeTileSteps[id] must be positive or this loop never ends.
            for (int x = 0; x < screenWidth; x += edgeTileSteps[id]) {
               g.drawImage(edgeImages[id], x, y, 20);
            }
         }
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   public static void paintEdgeForIndex(Graphics g, int type) {
      int y = 0;
      switch (type) {
      case 0:
         y = 0;
         break;
      case 1:
         // Type 0 sits at the top and type 1 against the bottom. Any other type is drawn at y 0.
         y = screenHeight - edgeHeights[type];
         break;
      default:
         break;
      }

      paintEdge(g, type, y);
   }

   private static void paintLabels(Graphics g) {
      for (int index = 0; index < labelCount; ++index) {
         int x = labelX[index];
         int y = (labelAreaHeight >> 1) - getCount(labelOffsets[index]) - hudScroll;
         drawFramedButton(g, labelBackground, labelBgEdge, labelBgHeight, x, y, labelWidths[index], labelAreaHeight, false);
      }

      for (int index = 0; index < labelCount; ++index) {
         int x = labelX[index];
         int textY = labelTextY - getCount(labelOffsets[index]);
         // Icons are bottom-centred (anchor 33) at this y, and the meter in slot 0 is centred on
         // it.
         int iconY = labelAreaHeight - labelGap - getCount(labelOffsets[index]) - hudScroll;
         switch (index) {
         case 0:
            drawText(g, Integer.toString(levelNumbers[gameMode] + 1), x, textY, 3);
            break;
         case 1:
            drawText(g, Integer.toString(score), x, textY, 3);
            break;
         case 2: {
            // Slots start one spacing left of the label centre. With three slots they sit at x -
            // slotSpacing, x and x + slotSpacing.
            int slotX = x - slotSpacing;
            int slotY = textY;
            for (int slot = 0; slot < slotCount; ++slot) {
               if (slotImage != null) {
                  g.setClip(0, 0, screenWidth, screenHeight);
                  g.drawImage(slotImage, slotX, slotY, 3);
               }
               slotX += slotSpacing;
            }

            int itemX = x - slotSpacing;
            for (int slot = 0; slot < slotCount; ++slot) {
               // Below the item's threshold the slot shows itemProgress instead of its own amount.
               // In modes 1 and 2, slot 0 always shows specialProgress.
               if (slotItems != null && slot < slotItems.length && slotItems[slot][0] > 0) {
                  int state = 0;
                  int amount = slotItems[slot][7];
                  if (itemProgress < itemThresholds[slotItems[slot][0]]) {
                     state = 1;
                     amount = itemProgress;
                  }

                  if (slot == 0) {
                     switch (gameMode) {
                     case 1:
                     case 2:
                        state = 1;
                        amount = specialProgress;
                        break;
                     default:
                        break;
                     }
                  }

                  drawItem(g, state, slotItems[slot][0], amount, itemX + getCount(slotOffsets[slot]), slotY);
               }

               // Only slot 0 gets the meter, and only outside mode 0. meterFill is drawn from the
               // meter's left edge, so a value above meterWidth runs past the meter.
               if (slot == 0 && gameMode != 0) {
                  drawSlotHighlight(g, itemX, slotY);
                  int width = meterWidth;
                  int height = meterHeight;
                  int fill = meterFill;
                  // translucent meter background, then the filled part
                  fillAlphaRect(g, itemX - (width >> 1), iconY - (height >> 1), width, height, 16777215, 128);
                  g.setColor(16777215);
                  g.fillRect(itemX - (width >> 1), iconY - (height >> 1), fill, height);
               }

               itemX += slotSpacing;
            }
            break;
         }
         default:
            break;
         }

         if (labelIcons != null && labelIcons[index] != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(labelIcons[index], x, iconY, 33);
         }
      }

      paintBars(g);
   }

   private static void paintBars(Graphics g) {
      if (barImages == null) {
         return;
      }
      int x = 0;
      int offset = 0;
      if (hudScroll > 0) {
         offset = barTileWidth;
      }

      // barTileWidth must be positive or this loop never ends.
      while (x < screenWidth) {
         if (barImages[0] != null) {
            g.setClip(x, 0, barTileWidth, screenHeight);
            // Only the first tile, when hudScroll is 0, shows the image from its left edge. Every
            // later tile shows the image shifted left by one tile width.
            g.drawImage(barImages[0], x - offset, 0, 20);
         }

         int fillIndex = 1;
         if (isAlternateHud) {
            fillIndex = alternateIndex;
         }

         int fillWidth;
         // The fill stops where barWidth minus the converted barFill ends. Each tile shows at most
         // one tile width of it, and tiles past that end show only the background part.
         if (barImages[fillIndex] != null && barWidth > 0 && (fillWidth = barWidth - getCount(barFill) - x) > 0) {
            if (fillWidth > barTileWidth) {
               fillWidth = barTileWidth;
            }
            g.setClip(x, 0, fillWidth, screenHeight);
            g.drawImage(barImages[fillIndex], x - offset, 0, 20);
         }

         x += barTileWidth;
         offset = barTileWidth;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
   }

   private static void paintSpriteAt(Graphics g, Image img, int[] info, int type, int x, int y, int anchorPos) {
      if (img != null && info != null) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int frameWidth = info[0];
         int frameHeight = info[1];
         int columns = info[2];
         int rows = info[3];
         // Bits follow the MIDP Graphics anchors: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER, so
         // anchor 3 centres the frame on x, y. Absent bits leave x, y as the top-left corner.
         if ((anchorPos & 8) > 0) {
            x -= frameWidth;
         }
         if ((anchorPos & 1) > 0) {
            x -= frameWidth >> 1;
         }
         if ((anchorPos & 0x20) > 0) {
            y -= frameHeight;
         }
         if ((anchorPos & 2) > 0) {
            y -= frameHeight >> 1;
         }

         // locate the frame inside the sheet, row by row
         int offsetX = 0;
         int offsetY = 0;
         int frame = 0;
         boolean found = false;
         // Frames are counted row-major from 0. For example, with 4 columns, 16-pixel frames and
         // type 6, the loop stops at row 1, column 2, giving offsetX 32 and offsetY 16. A type of
         // 0 or less selects the top-left frame.
         for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
               if (frame >= type) {
                  found = true;
                  break;
               }
               offsetX += frameWidth;
               ++frame;
            }
            if (found) {
               break;
            }
            offsetX = 0;
            offsetY += frameHeight;
         }

         if (clipIntersect(g, x, y, frameWidth, frameHeight, clipX, clipY, clipWidth, clipHeight)) {
            // The whole sheet is drawn shifted by the frame offset, and the clip set just above
            // limits it to the one frame-sized rectangle.
            g.drawImage(img, x - offsetX, y - offsetY, 20);
         }
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   private static void paintDecor(Graphics g) {
      if (decorImages != null && decorItems != null) {
         int length = decorItems.length;
         for (int index = 0; index < length; ++index) {
            int[] item;
            int imageIndex = (item = decorItems[index])[2];
            // Items whose image index has no loaded image are skipped.
            if (decorImages != null && imageIndex < decorImages.length && decorImages[imageIndex] != null) {
               drawItem(g, 1, item[2], item[5], getCount(item[0]), getCount(item[1]));
            }
         }
      }
   }

   private static void paintCursor(Graphics g) {
      if (cursorImage == null) {
         return;
      }
      // A frame index past the cursor's frame count draws nothing.
      if (cursorFrame >= cursorFrameCount) {
         return;
      }
      paintSpriteAt(g, cursorImage, cursorInfo, cursorFrame, cursorX, cursorY, 3);
   }

   private static void paintTimer(Graphics g) {
      if (!timerHidden && timerImage != null) {
         g.setClip(0, 0, screenWidth, screenHeight);
         int height = getButtonHeight();
         // The timer is centred horizontally and half a button height above the bottom, shifted by
         // the converted footerOffset.
         int y = screenHeight - (height >> 1) + getCount(footerOffset);
         g.drawImage(timerImage, screenWidth >> 1, y, 3);
      }
   }

   private static void fillArea(Graphics g, int x, int y, int w, int h, int col) {
      // The clip set here is left in place for the caller.
      g.setClip(x, y, w, h);
      g.setColor(col);
      g.fillRect(x, y, w, h);
      if (backBuffer2 != null) {
         g.drawImage(backBuffer2, 0, 0, 20);
      }

      paintTitle(g, menuY);
   }

   private static void paintTitle(Graphics g, int y) {
      if (altBuffer == null) {
         return;
      }
      int height = getLevelWidth();
      g.drawImage(altBuffer, areaHeight, y + (height >> 1) - getCount(fallSpeed), 3);
   }

   private static void paintPanel(Graphics g, int color, int alpha, int x, int y, int width, int height) {
      if (panelFrame != null) {
         int tileWidth = frameTileWidths[1];
         int tileHeight = frameTileHeights[1];
         // The panel is at least two tiles high so the top and bottom corners never overlap.
         if (height < tileHeight << 1) {
            height = tileHeight << 1;
         }

         // corners
         g.setClip(x, y, width, height);
         // Frame tiles 1, 3, 6 and 8 are the corners, 2 and 7 the top and bottom edges, and 4 and
         // 5 the sides.
         drawFrameTile(g, 1, x, y, panelFrame);
         drawFrameTile(g, 3, x + width - tileWidth, y, panelFrame);
         drawFrameTile(g, 6, x, y + height - tileHeight, panelFrame);
         drawFrameTile(g, 8, x + width - tileWidth, y + height - tileHeight, panelFrame);
         // top and bottom edges
         g.setClip(x + tileWidth, y, width - (tileWidth << 1), height);
         for (int tileX = x + tileWidth; tileX < x + width - tileWidth; tileX += tileWidth) {
            drawFrameTile(g, 2, tileX, y, panelFrame);
            drawFrameTile(g, 7, tileX, y + height - tileHeight, panelFrame);
         }

         // left and right edges
         g.setClip(x, y + tileHeight, width, height - (tileHeight << 1));
         for (int tileY = y + tileHeight; tileY < y + height - tileHeight; tileY += tileHeight) {
            drawFrameTile(g, 4, x, tileY, panelFrame);
            drawFrameTile(g, 5, x + width - tileWidth, tileY, panelFrame);
         }

         g.setClip(x + tileWidth, y + tileHeight, width - (tileWidth << 1), height - (tileHeight << 1));
         // Alpha 255 means opaque. Without alpha support the colour is filled opaque at any alpha.
         if (alpha != 255 && alphaSupported) {
            fillAlphaRect(g, x + tileWidth, y + tileHeight, width - (tileWidth << 1), height - (tileHeight << 1), color, alpha);
         } else {
            g.setColor(color);
            g.fillRect(x + tileWidth, y + tileHeight, width - (tileWidth << 1), height - (tileHeight << 1));
         }
      } else if (alpha != 255 && alphaSupported) {
         fillAlphaRect(g, x, y, width, height, color, alpha);
      } else {
         g.setColor(color);
         g.fillRect(x, y, width, height);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
   }

   private static void paintPanelDefault(Graphics g, int x, int y, int width, int height) {
      paintPanel(g, 536906, 217, x, y, width, height);
   }

   private static void paintMenu(Graphics g) {
      if (messageTimer < 0) {
         return;
      }
      int fontIndex = menuFontIndex;
      int lineHeight = fonts3[fontIndex].getLineHeight();
      int length = menuTexts.length;
      int gap;
      // The height is one half-line gap plus a line and a gap for each text. For example,
      // lineHeight 12 with 3 lines gives 6 + 3*18 = 60.
      int height = gap = lineHeight >> 1;
      for (int line = 0; line < length; ++line) {
         height += lineHeight + gap;
      }

      int top = screenHeight - height - borderPx;
      if (alphaSupported) {
         fillAlphaRect(g, 0, top, screenWidth, height, 0, 192);
      } else {
         g.setColor(0);
         g.fillRect(0, top, screenWidth, height);
      }

      int textY = top + (gap + (lineHeight >> 1));
      // Text is drawn only once messageTimer passes 5, and the timer drops back to 0 after 20. A
      // negative value hides the whole box.
      if (messageTimer > 5) {
         for (int line = 0; line < length; ++line) {
            fonts3[fontIndex].drawString(g, menuTexts[line], screenWidth >> 1, textY, 3);
            textY += gap + lineHeight;
         }
      }

      if (messageTimer > 20) {
         messageTimer = 0;
      }
   }

   public static int drawButton(Graphics g, int x, int y, int width, int height, boolean disabled) {
      // Index 1 holds the disabled look and index 0 the normal one.
      Image image = buttonImages2 == null ? null : buttonImages2[disabled ? 1 : 0];
      return drawFramedButton(g, image, buttonWidth, buttonHeight, x, y, width, height, disabled);
   }

   private static int drawFramedButton(Graphics g, Image srcImage, int imageWidth, int imageHeight, int x, int y, int width, int height, boolean disabled) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // The width is never less than the two caps, and the enlarged width is what the caller gets
      // back. An odd width loses a pixel: with width 21 and x 50, left is 40 and right is 60.
      if (width < imageWidth << 1) {
         width = imageWidth << 1;
      }
      // An image forces the height to its own height, whatever was requested.
      if (srcImage != null && imageHeight > 0) {
         height = imageHeight;
      }

      int left = x - (width >> 1);
      int right = x + (width >> 1);
      int top = y - (height >> 1);
      int bottom = y + (height >> 1);
      clipIntersect(g, left, top, width, height, clipX, clipY, clipWidth, clipHeight);
      if (srcImage != null) {
         // left cap, right cap, then the middle tiled
         if (clipIntersect(g, left, top, imageWidth, imageHeight, clipX, clipY, clipWidth, clipHeight)) {
            g.drawImage(srcImage, left, top, 20);
         }
         int middleStart = left + imageWidth;
         int middleEnd = right - imageWidth;
         if (clipIntersect(g, middleEnd, top, imageWidth, imageHeight, clipX, clipY, clipWidth, clipHeight)) {
            // The image holds three sections of imageWidth each: left cap, middle and right cap.
            // Shifting by twice imageWidth shows the third section here.
            g.drawImage(srcImage, middleEnd - (imageWidth << 1), top, 20);
         }
         // Middle tiles show the second section. The last tile is clipped to whatever width
         // remains before the right cap.
         for (int tileX = middleStart; tileX < middleEnd; tileX += imageWidth) {
            if (clipIntersect(g, tileX, top, middleEnd - tileX < imageWidth ? middleEnd - tileX : imageWidth, imageHeight, clipX, clipY, clipWidth, clipHeight)) {
               g.drawImage(srcImage, tileX - imageWidth, top, 20);
            }
         }
      } else if (clipIntersect(g, left, top, width, height, clipX, clipY, clipWidth, clipHeight)) {
         // Without an image the button is a black shadow, a white face one pixel smaller and a
         // coloured inner fill that depends on disabled.
         g.setColor(0);
         g.fillRect(left, top, right - left, bottom - top);
         g.setColor(16777215);
         g.fillRect(left, top, right - left - 1, bottom - top - 1);
         g.setColor(disabled ? 13340416 : 31957);
         g.fillRect(left + 1, top + 1, right - left - 2 - 1, bottom - top - 2 - 1);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
      return width;
   }

   private static int drawFramedBox(Graphics g, Image srcImage, int imageWidth, int imageHeight, int x, int y, int width, int height, boolean disabled) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      clipIntersect(g, 0, 0, screenWidth, screenHeight, clipX, clipY, clipWidth, clipHeight);
      if (height < imageHeight << 1) {
         height = imageHeight << 1;
      }
      // An image forces the width to its own width.
      if (srcImage != null && imageWidth > 0) {
         width = imageWidth;
      }

      int left = x - (width >> 1);
      int right = x + (width >> 1);
      int top = y - (height >> 1);
      int bottom = y + (height >> 1);
      if (srcImage != null) {
         // top cap, bottom cap, then the middle tiled vertically
         g.setClip(left, top, imageWidth, imageHeight);
         g.drawImage(srcImage, left, top, 20);
         int middleStart = top + imageHeight;
         int middleEnd = bottom - imageHeight;
         g.setClip(left, middleEnd, imageWidth, imageHeight);
         // As in the horizontal version, the bottom cap is the third imageHeight-high section of
         // the image.
         g.drawImage(srcImage, left, middleEnd - (imageHeight << 1), 20);
         for (int tileY = middleStart; tileY < middleEnd; tileY += imageHeight) {
            g.setClip(left, tileY, imageWidth, middleEnd - tileY < imageHeight ? middleEnd - tileY : imageHeight);
            g.drawImage(srcImage, left, tileY - imageHeight, 20);
         }
      } else if (disabled) {
         g.setColor(255);
         g.fillRect(left, top, right - left, bottom - top);
      } else {
         g.setColor(16777215);
         g.fillRect(left, top, right - left, bottom - top);
         g.setColor(255);
         g.drawRect(left, top, right - left - 1, bottom - top - 1);
         g.drawRect(left - 1, top - 1, right - left + 1, bottom - top + 1);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
      return width;
   }

   private static void paintHelp(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      fillAlphaRect(g, 0, 0, screenWidth, screenHeight, 0, 128);
      int spacing;
      // The subtraction binds before the shift. For example, screenHeight 320, buttonHeight 40 and
      // margins 20 and 20 give spacing (320-40-20-20)/4 = 60.
      int titleY = (spacing = screenHeight - buttonHeight - helpMargins[0] - helpMargins[1] >> 2) + (buttonHeight >> 1);
      // The help body falls back to the default font when the requested one has no bitmap. The
      // header always uses the default font.
      byte fontIndex = fonts3[requestedFontIndex].bitmap != null ? requestedFontIndex : defaultFontIndex;
      String headerText = getHeaderNumber() + "";
      int boxWidth;
      // The header box is never narrower than areaHeight, which is also the x the help texts are
      // centred on.
      if ((boxWidth = fonts3[defaultFontIndex].stringWidth(headerText) + (textPadding << 1)) < areaHeight) {
         boxWidth = areaHeight;
      }

      int lineHeight = fonts3[defaultFontIndex].getLineHeight();
      drawButton(g, areaHeight, titleY, boxWidth, lineHeight, false);
      fonts3[defaultFontIndex].drawString(g, headerText, areaHeight, titleY, 3);
      int lineY = titleY + (buttonHeight + lineHeight >> 1);
      // With no help lines, the pointer checks and soft keys below are skipped too.
      if (helpLines == null) {
         return;
      }

      for (int section = 0; section < 2; ++section) {
         if (section == 1) {
            lineY += spacing << 1;
         }
         if (helpLines[section] != null) {
            int length = helpLines[section].length;
            for (int line = 0; line < length; ++line) {
               fonts3[fontIndex].drawString(g, helpLines[section][line], areaHeight, lineY, 3);
               lineY += lineHeight;
            }
         }
      }

      // a touch on the left or right half acts as the matching soft key
      if (isPointerIn(0, 0, areaHeight, screenHeight)) {
         pendingKey = -6;
         pointerKeyPending = true;
      }
      // When both tests match, the later one wins and pendingKey ends as -7.
      if (isPointerIn(areaHeight, 0, areaHeight, screenHeight)) {
         pendingKey = -7;
         pointerKeyPending = true;
      }

      paintSoftKeys(g, 0, 1);
   }
}
