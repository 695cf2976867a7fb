/*
 * Creates a fixed pool of 60 particles spread over the GameContext's screen with a random
 * position, color, speed and width, then each frame draws and advances every live particle. With
 * reset false, particles that fall past the bottom are set to null and stay null until
 * initParticles runs again, so the pool thins out; with reset true they loop from the top.
 */
package unnamed;

public class ParticleSystem {
    Particle[] particles;
    private int[] colors = new int[] {
            0xffffff, 0xffe311, 0xfec605, 0xff8705, 0xbf150a };
    private int count = 60;
    GameContext engine;

    public ParticleSystem(GameContext context) {
        this.engine = context;
    }

    public void initParticles() {
        this.particles = new Particle[this.count];
        for (int i = 0; i < this.count; i++) {
            this.particles[i] = new Particle(this);
            this.particles[i].reset(this.engine.randomInt(this.engine.screenWidth),
                    this.engine.randomInt(this.engine.screenHeight),
                    this.colors[this.engine.randomInt(this.colors.length)],
                    this.engine.randomInt(3) + 2,
                    this.engine.randomInt(5),
                    this.engine.screenHeight);
        }
    }

    /**
     * Draws before it updates, so each particle is shown where the previous call left it.
     */
    public void updateAndDraw(Renderer renderer, boolean reset) {
        for (int i = 0; i < this.count; i++) {
            if (this.particles[i] != null) {
                this.particles[i].draw(renderer);
                this.particles[i].update(reset);
                if (this.particles[i].finished) {
                    this.particles[i] = null;
                }
            }
        }
    }
}
