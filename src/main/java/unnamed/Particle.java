/*
 * One falling colored bar in a ParticleSystem. Each update moves it down by speed pixels and
 * pulses its width between minWidth 1 and maxSize 5 around a fixed x, and draw fills it clipped to
 * its own rectangle. Once it passes limit it either restarts just above the top or sets finished
 * so that its owner drops it.
 */
package unnamed;

class Particle {
    private int color;
    private int maxSize;
    private int extent;
    private int width;
    private int minWidth;
    private int step;
    private int originX;
    private int offset;
    private boolean shrinking;
    private int drawX;
    private int counter;
    private int speed;
    private int limit;
    final ParticleSystem owner;
    public boolean finished;
    private int phase;

    public Particle(ParticleSystem system) {
        this.owner = system;
        this.phase = 2;
    }

    public void reset(int originX, int start, int color, int speed, int width, int limit) {
        this.color = color;
        this.maxSize = 5;
        this.extent = 7;
        this.width = width;
        this.counter = 0;
        this.step = 1;
        // Even x starts shrinking and odd x starts growing, so particles begin their pulse in
        // different directions.
        this.shrinking = originX % 2 == 0;
        this.minWidth = 1;
        this.originX = originX;
        // Starts limit above start: start 100 with limit 480 gives offset -380, above the area.
        this.offset = start - limit;
        this.speed = speed;
        this.limit = limit;
        this.finished = false;
    }

    public void draw(Renderer renderer) {
        if (this.offset <= this.limit) {
            renderer.clipRect(this.drawX, this.offset, this.width, this.extent);
            renderer.setColor(this.color);
            renderer.fillRect(this.drawX, this.offset, this.width, this.extent);
        }
    }

    public void update(boolean reset) {
        if (this.offset <= this.limit) {
            this.counter++;
            this.counter = 0;
            if (this.shrinking) {
                this.width -= this.step;
                if (this.width < this.minWidth) {
                    this.width = this.minWidth;
                    this.shrinking = !this.shrinking;
                }
            } else {
                this.width += this.step;
                if (this.width > this.maxSize) {
                    this.width = this.maxSize;
                    this.shrinking = !this.shrinking;
                }
            }
            // Centers the bar on originX: width 5 at originX 40 gives drawX 38.
            this.drawX = this.originX - (this.width >> 1);
            this.offset += this.speed;
            if (this.offset > this.limit) {
                if (reset) {
                    // Restarts one extent (7 pixels) above the top, so the bar slides back into
                    // view.
                    this.offset = -this.extent;
                } else {
                    this.finished = true;
                }
            }
        }
    }
}
