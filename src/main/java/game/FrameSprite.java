/*
 * Cuts an image into a grid of equal frames and draws one of them at a time by clipping to a
 * frame-sized window and shifting the whole image under it. The constructor precomputes each
 * frame's x and y offset in row-major order and starts with an identity sequence. setFrameSequence
 * swaps in a caller's array of frame numbers, and drawFrame, setFrame, nextFrame and previousFrame
 * all index that sequence. currentFrame is only a stored position: drawFrame draws whichever index
 * its caller passes.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite {
    Image frameImage;
    int frameCount;
    int[] frameOffsetX;
    int[] frameOffsetY;
    int frameWidth;
    int frameHeight;
    int[] frameSequence;
    private int currentFrame;

    public FrameSprite(Image image, int frameWidth, int frameHeight) {
        if (image != null) {
            if (frameWidth > 0 && frameHeight > 0) {
                // Both image dimensions must divide evenly by the frame size; a 50-pixel-wide
                // image with 16-pixel frames fails because 50 / 16 * 16 is 48.
                if (image.getWidth() / frameWidth * frameWidth != image.getWidth()) {
                    throw new IllegalArgumentException();
                } else if (image.getHeight() / frameHeight * frameHeight != image.getHeight()) {
                    throw new IllegalArgumentException();
                } else {
                    this.frameImage = image;
                    this.frameWidth = frameWidth;
                    this.frameHeight = frameHeight;
                    // This evaluates left to right as (cols * height) / frameHeight, which equals
                    // cols * rows because the height divides evenly.
                    this.frameCount = image.getWidth() / frameWidth * image.getHeight() / frameHeight;
                    this.currentFrame = 0;
                    this.frameOffsetX = new int[this.frameCount];
                    this.frameOffsetY = new int[this.frameCount];
                    this.frameSequence = new int[this.frameCount];

                    int rows = image.getHeight() / frameHeight;
                    int cols = image.getWidth() / frameWidth;
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < cols; col++) {
                            this.frameOffsetX[row * cols + col] = col * frameWidth;
                            this.frameOffsetY[row * cols + col] = row * frameHeight;
                            this.frameSequence[row * cols + col] = row * cols + col;
                        }
                    }
                }
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            throw new NullPointerException();
        }
    }

    public final void setFrame(int sequenceNumber) {
        // The bound is the current sequence's length, not the frame count, so it changes after
        // setFrameSequence.
        if (sequenceNumber < 0 || sequenceNumber >= frameSequence.length) {
            throw new IndexOutOfBoundsException();
        }
        currentFrame = sequenceNumber;
    }

    public final int getFrame() {
        return currentFrame;
    }

    public final void nextFrame() {
        currentFrame++;
        if (currentFrame >= frameSequence.length) {
            currentFrame = 0;
        }
    }

    public final void previousFrame() {
        currentFrame--;
        if (currentFrame < 0) {
            currentFrame = frameSequence.length - 1;
        }
    }

    public final void drawFrame(Graphics graphics, int x, int y, int frameIndex) {
        // The clip limits drawing to the frame's rectangle, and the image is placed so that the
        // chosen frame's offset lands on (x, y); a frame at offset 32 draws the image at x - 32.
        // The clip is then set to the full 176x208 area, not back to the caller's clip.
        graphics.setClip(x, y, frameWidth, frameHeight);
        graphics.drawImage(this.frameImage,
                x - this.frameOffsetX[this.frameSequence[frameIndex]],
                y - this.frameOffsetY[this.frameSequence[frameIndex]],
                Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);
    }

    public final void setFrameSequence(int[] sequence) {
        // The caller's array is stored by reference, so later changes to it show here, and
        // currentFrame is not checked against the new length.
        frameSequence = sequence;
    }

    public final int getWidth() {
        return frameWidth;
    }

    public final int getHeight() {
        return frameHeight;
    }
}
