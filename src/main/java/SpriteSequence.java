/**
 * Plays one animation of a Sprite at a position, a frame a step.
 */
public class SpriteSequence
{
  private Sprite sprite = null;
  private int x = 0;
  private int y = 0;
  private int animation = 0;
  private int frame = 0;
  /**
   * -1 plays forever.
   */
  private int loops = -1;
  
  SpriteSequence() {}
  
  SpriteSequence(Sprite sprite, int x, int y)
  {
    this.sprite = sprite;
    setPosition(x, y);
  }
  
  void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
  }
  
  void setSprite(Sprite sprite)
  {
    this.sprite = sprite;
    // Keeps the animation and loop count; a sprite with fewer animations needs setAnimation too.
    frame = 0;
  }
  
  /**
   * Setting the animation that is already playing leaves it running.
   */
  void setAnimation(int anim)
  {
    if (anim != animation)
    {
      animation = anim;
      frame = 0;
    }
  }
  
  /**
   * Starts anim over; it plays loops times and then holds its last frame, or forever with -1.
   */
  void playAnimation(int anim, int loops)
  {
    animation = anim;
    frame = 0;
    this.loops = loops;
  }
  
  void update()
  {
    tick(1);
  }
  
  void tick(int steps)
  {
    // A sprite must be set before the first update.
    int count = sprite.getFrameCount(animation);
    frame += steps;
    // A tick of several steps can pass the end more than once.
    while (frame >= count)
    {
      if ((loops > 0) && (--loops == 0))
      {
        frame = count - 1;
        break;
      }
      frame -= count;
    }
  }
  
  void draw()
  {
    // Uses BaseCanvas.graphics, so it belongs in render only.
    sprite.drawFrame(BaseCanvas.graphics, animation, frame, x, y, 0, 0, 0);
  }
}
