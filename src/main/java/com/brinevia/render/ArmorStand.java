/*
 * Renders a dressed player model standing still as one sheet of frames, and a lone item floating
 * as a balloon. Armor slots with an equipment asset become textured layers on the model built by
 * PlayerSprites. Headgear, backpack and hand items with a real model become point arrays from
 * ModelPoints attached to body parts. sheet() renders every direction and frame on a fixed canvas,
 * takes one bounding box of opaque pixels over all of them, and crops every frame to that box.
 * Point arrays hold ten floats per point, with x, y and z first.
 */
package com.brinevia.render;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import javax.imageio.ImageIO;

/**
 * Renders a dressed player model standing still - armor, headgear, backpack and
 * held items - as one sheet of frames for four directions, and a lone item
 * floating as a balloon.
 *
 * <p>The model comes from {@link PlayerSprites}; item geometry from
 * {@link ModelPoints}. This class places the items on the rig and crops the
 * rendered frames into a sheet.
 */
public final class ArmorStand {

  public static final int FRAMES = 8;

  public static final int DIRS = 4;

  // Head turn per frame: mostly still, glancing aside now and then.
  private static final double[] GLANCE = {0, 0, 0, 0.35, 0.35, 0.35, 0, -0.3};

  // Neck height the backpack is mounted at.
  static final double BACKPACK_NECK = 52.8;

  // Game ticks advanced per frame for animated models.
  static final double FRAME_TICKS = 3.6;

  // Headgear points in front of this depth are pulled back toward it.
  private static final float FACE_Z = 4.0f;

  // Share of the depth beyond FACE_Z that a point keeps.
  private static final float FRONT_KEPT = 0.5f;

  // A balloon is lifted so its lowest point sits at this height below the origin.
  private static final int BALLOON_FOOT = 6;

  // Render canvas size and the anchor point in it.
  private static final int CANVAS_W = 128;

  private static final int CANVAS_H = 160;

  /**
   * CANVAS_AX and CANVAS_AY are where the rig's origin lands on the canvas; sheet() reports them
   * relative to the cropped window.
   */
  private static final int CANVAS_AX = 64;

  private static final int CANVAS_AY = 130;

  // Camera tilt used for every frame.
  public static final float PORTRAIT_TILT = 0.6f;

  /**
   * One worn item: {@link #asset} is the equipment asset worn as armor, null for
   * headgear that wears the item's own model on the head.
   */
  public record Worn(ItemLook item, String asset) {
  }

  /**
   * The fit. {@code armor} is indexed 0=head, 1=chest, 2=legs, 3=feet; a null or
   * missing entry is left bare. {@code leftHanded} puts {@code mainHand} in the
   * left hand and {@code offHand} in the right.
   */
  public record Look(BufferedImage skin, boolean slim, List<Worn> armor, ItemLook mainHand,
                     ItemLook offHand, ItemLook backpack, boolean leftHanded) {
  }

  /**
   * The rendered frames in one image: one column per frame, one row per direction.
   */
  public record Sheet(BufferedImage image, int frameWidth, int frameHeight,
                      int anchorX, int anchorY) {

    /**
     * With a constant frame width the image width divides exactly; for example, a 320 px wide
     * sheet with 40 px frames gives 8.
     */
    public int frames() {
      return image.getWidth() / frameWidth;
    }

    public byte[] png() throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      return out.toByteArray();
    }
  }

  // Maps an item's display-space points onto the head at the given neck height.
  static double[] onHead(double neckY) {
    // The hand placement passes 1, 1, 1 with small offsets, so the first three arguments act per
    // axis and the last three shift. Here the axes are scaled by ten with x and z negated, and
    // points are raised by neckY + 4, which is 28 for the headgear neck of 24.
    return ModelPoints.affine(-10, 10, -10, 0, neckY + 4, 0);
  }

  /** The four directions at the default frame count and speed. */
  public static Sheet render(AssetReader assets, Look look) {
    return render(assets, look, FRAMES);
  }

  /**
   * Uses the default step of FRAME_TICKS game ticks between frames.
   */
  public static Sheet render(AssetReader assets, Look look, int frames) {
    return render(assets, look, frames, FRAME_TICKS);
  }

  /**
   * The fit, end to end. Splits the armor into equipment pieces (the renderer
   * dresses those) and headgear worn as the item's own model, rebuilds the rig
   * per frame when something animates, and crops all frames to one common window.
   */
  public static Sheet render(AssetReader assets, Look look, int frames, double frameTicks) {
    List<PlayerSprites.Armor> armor = new ArrayList<>();
    ItemLook hat = null;
    // Always yields exactly four entries; nulls keep each piece at its slot's index.
    for (int slot = 0; slot < 4; slot++) {
      // Tolerates a null armor list or one shorter than four.
      Worn w = look.armor() != null && slot < look.armor().size() ? look.armor().get(slot) : null;
      if (w == null || w.item() == null) {
        armor.add(null);
      } else if (w.asset() != null) {
        // armorPiece may return null, and the slot is then left bare.
        armor.add(armorPiece(assets, w, slot));
      } else {
        // Headgear adds no equipment layer. Only slot 0's item is worn as a model; an asset-less
        // item in any other slot is dropped.
        armor.add(null);
        if (slot == 0) hat = w.item();
      }
    }
    // Final copy so the frame lambda can capture it.
    final ItemLook worn = hat;

    ItemLook backpack = look.backpack();
    // Everything below says "right" and means the right hand of the rig,
    // whichever stack that is holding.
    ItemLook right = look.leftHanded() ? look.offHand() : look.mainHand();
    ItemLook left = look.leftHanded() ? look.mainHand() : look.offHand();

    // A hand item with a real model is attached to the arm as 3D points; one
    // without falls back to a flat picture below.
    boolean rightModel = isModel(assets, right, false);
    boolean leftModel = isModel(assets, left, true);

    // Builds a fresh model on each call because attach() and the holds flags change the model. The
    // tick is f * frameTicks, so frame 3 at 3.6 ticks per frame samples tick 10.8.
    IntFunction<PlayerSprites.Model> at = f -> {
      PlayerSprites.Model model =
          PlayerSprites.buildModel(PlayerSprites.Pic.of(look.skin()), look.slim(), armor);
      // Headgear sits at neck height 24 and has its front squashed toward the face; the backpack
      // below uses BACKPACK_NECK on the body.
      float[] h = worn == null ? null : flattenFront(itemOn(assets, worn, 24, f * frameTicks));
      if (h != null) model.attach("head", h);
      float[] bp = backpack == null ? null : itemOn(assets, backpack, BACKPACK_NECK, f * frameTicks);
      if (bp != null) model.attach("body", bp);
      float[] r = rightModel ? inHand(assets, right, false, f * frameTicks) : null;
      if (r != null) {
        model.attach("rarm", r);
        // Set only when points were attached, so an empty model leaves the arm pose as drawn
        // without an item.
        model.holdsRight = true;
      }
      float[] l = leftModel ? inHand(assets, left, true, f * frameTicks) : null;
      if (l != null) {
        model.attach("larm", l);
        model.holdsLeft = true;
      }
      return model;
    };

    // The flat fallback only draws for a hand that has no real model.
    PlayerSprites.Pic rightPic = rightModel ? null : held(assets, right);
    PlayerSprites.Pic leftPic = leftModel ? null : held(assets, left);
    // Swapping back by handedness puts the main-hand stack's picture in the first Gear slot and
    // the off-hand's in the second, with leftHanded passed alongside.
    PlayerSprites.Gear gear = new PlayerSprites.Gear(
        look.leftHanded() ? leftPic : rightPic, look.leftHanded() ? rightPic : leftPic,
        null, false, look.leftHanded(), null);

    // A still fit is built once and reused for every frame.
    boolean moving = animated(assets, worn) || animated(assets, backpack)
        || (rightModel && animatedIn(assets, right, false))
        || (leftModel && animatedIn(assets, left, true));
    // A still fit is built once at frame 0, tick 0.
    return sheet(moving ? at : once(at.apply(0)), gear, glance(frames), frames);
  }

  /**
   * A model with no elements counts as none, which sends the hand to the flat-picture path.
   */
  private static boolean isModel(AssetReader assets, ItemLook item, boolean left) {
    return item != null && !assets.model(assets.itemModel(item,
        left ? AssetReader.Context.LEFT_HAND : AssetReader.Context.RIGHT_HAND))
        .elements().isEmpty();
  }

  private static boolean animatedIn(AssetReader assets, ItemLook item, boolean left) {
    return ModelPoints.animated(assets, assets.model(assets.itemModel(item,
        left ? AssetReader.Context.LEFT_HAND : AssetReader.Context.RIGHT_HAND)));
  }

  /**
   * A held item's model as points on the arm: its display transform for that
   * hand, moved to the fist and mapped into sprite space. Null when the model
   * is empty, so the flat picture can show instead.
   */
  private static float[] inHand(AssetReader assets, ItemLook item, boolean left, double tick) {
    AssetReader.Context ctx = left ? AssetReader.Context.LEFT_HAND : AssetReader.Context.RIGHT_HAND;
    AssetReader.Model m = assets.model(assets.itemModel(item, ctx));
    if (m.elements().isEmpty()) return null;
    float[] pts = ModelPoints.of(assets, m, assets.itemTint(item), item.glint(), tick);
    double[] display = ModelPoints.display(m, ctx.id, left);
    // Over the fist.
    double[] hand = ModelPoints.affine(1, 1, 1, left ? -0.0625 : 0.0625, 0.125, -0.625);
    // From hand space into the arm's sprite space.
    double[] toSprite = {-16, 0, 0, left ? 5 : -5, 0, 0, 16, 22, 0, 16, 0, 0};
    // Chains the hand's display transform, the fist offset and the sprite mapping, in that order.
    double[] onArm = ModelPoints.then(ModelPoints.then(display, hand), toSprite);
    return ModelPoints.transformed(pts, onArm);
  }

  // --- balloon ------------------------------------------------------------

  /**
   * An item floating on its own, without a body, at half size and lifted so its
   * lowest point sits at {@link #BALLOON_FOOT}. Null for a missing item or one
   * without a model.
   */
  public static Sheet balloon(AssetReader assets, ItemLook item) {
    return balloon(assets, item, FRAMES);
  }

  public static Sheet balloon(AssetReader assets, ItemLook item, int frames) {
    return balloon(assets, item, frames, FRAME_TICKS);
  }

  public static Sheet balloon(AssetReader assets, ItemLook item, int frames, double frameTicks) {
    if (item == null) return null;
    float[] first = balloonPoints(assets, item, 0);
    // No model, or a model with no points, gives no sheet.
    if (first == null || first.length == 0) return null;
    float low = Float.MAX_VALUE;
    // Index 1 of each ten-float point is its y.
    for (int i = 1; i < first.length; i += 10) low = Math.min(low, first[i]);
    // The lift is taken from frame 0 and applied to every frame.
    int lift = (int) Math.ceil(-BALLOON_FOOT - low);

    IntFunction<PlayerSprites.Model> at = f -> {
      // Frame 0 copies the precomputed points because the loop below adds the lift in place. An
      // animated item calls this once per direction, and without the copy the lift would pile up
      // on first.
      float[] pts = f == 0 ? first.clone() : balloonPoints(assets, item, f * frameTicks);
      for (int i = 1; i < pts.length; i += 10) pts[i] += lift;
      // A mutable list of four empty slots, so the model wears no armor.
      List<PlayerSprites.Armor> none = new ArrayList<>(Collections.nCopies(4, null));
      PlayerSprites.Model model = PlayerSprites.buildModel(
          PlayerSprites.Pic.of(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)), false, none);
      // Strip the body: only the item is drawn.
      for (PlayerSprites.Part p : new PlayerSprites.Part[]{
          model.head, model.body, model.rarm, model.larm, model.rleg, model.lleg}) {
        // Empty point arrays keep the parts but give them nothing to draw.
        p.pts = new float[0];
      }
      model.wings = null;
      model.attach("head", pts);
      return model;
    };
    Sheet s = sheet(animated(assets, item) ? at : once(at.apply(0)),
        new PlayerSprites.Gear(null, null, null, false, false, null), new double[frames], frames);
    // Compensates the anchor for the lift; a lift of -3 moves the reported anchor 3 rows down.
    return new Sheet(s.image(), s.frameWidth(), s.frameHeight(), s.anchorX(), s.anchorY() - lift);
  }

  // The item's head model at half size.
  private static float[] balloonPoints(AssetReader assets, ItemLook item, double tick) {
    // Neck height 0, so only the head display transform and onHead's base offset place it before
    // halving.
    float[] pts = itemOn(assets, item, 0, tick);
    if (pts == null) return null;
    // Halves only x, y and z of each point; the other seven floats per point are left alone.
    for (int i = 0; i < pts.length; i += 10) {
      pts[i] *= 0.5f;
      pts[i + 1] *= 0.5f;
      pts[i + 2] *= 0.5f;
    }
    return pts;
  }

  private static boolean animated(AssetReader assets, ItemLook item) {
    return item != null
        && ModelPoints.animated(assets, assets.model(assets.itemModel(item, AssetReader.Context.HEAD)));
  }

  /**
   * Every frame and direction gets the same model instance.
   */
  private static IntFunction<PlayerSprites.Model> once(PlayerSprites.Model model) {
    return f -> model;
  }

  /**
   * Pulls headgear points in front of {@link #FACE_Z} back toward it, keeping
   * {@link #FRONT_KEPT} of the overshoot.
   */
  private static float[] flattenFront(float[] pts) {
    if (pts == null) return null;
    // Starts at index 2 to step through z values. With FACE_Z 4 and FRONT_KEPT 0.5, a z of 6
    // becomes 5, while a z of 3 is untouched.
    for (int i = 2; i < pts.length; i += 10) {
      if (pts[i] > FACE_Z) pts[i] = FACE_Z + (pts[i] - FACE_Z) * FRONT_KEPT;
    }
    return pts;
  }

  private static double[] glance(int frames) {
    double[] out = new double[frames];
    // Stretches the eight-step GLANCE pattern over any frame count. With 4 frames the indices are
    // 0, 2, 4 and 6, giving 0, 0, 0.35 and 0; with 16 frames each entry repeats twice.
    for (int f = 0; f < frames; f++) out[f] = GLANCE[f * GLANCE.length / frames];
    return out;
  }

  private static Sheet sheet(IntFunction<PlayerSprites.Model> modelAt, PlayerSprites.Gear gear,
      double[] glance, int frames) {
    PlayerSprites.Frame[][] drawn = new PlayerSprites.Frame[DIRS][frames];
    // The box starts at the anchor, so the anchor always lies inside the crop and the reported
    // anchor offsets are never negative.
    int x0 = CANVAS_AX, y0 = CANVAS_AY, x1 = CANVAS_AX, y1 = CANVAS_AY;
    for (int dir = 0; dir < DIRS; dir++) {
      for (int f = 0; f < frames; f++) {
        PlayerSprites.Frame fr = PlayerSprites.renderFrame(modelAt.apply(f), dir, 0, 0,
            glance[f], "stand", 0, gear, f * 2, CANVAS_W, CANVAS_H, CANVAS_AX, CANVAS_AY,
            PORTRAIT_TILT);
        drawn[dir][f] = fr;
        for (int y = 0; y < CANVAS_H; y++) for (int x = 0; x < CANVAS_W; x++) {
          // Byte 3 of each four-byte pixel is alpha; any non-zero alpha widens the box.
          if ((fr.rgba()[(y * CANVAS_W + x) * 4 + 3] & 0xFF) != 0) {
            x0 = Math.min(x0, x);
            y0 = Math.min(y0, y);
            x1 = Math.max(x1, x);
            y1 = Math.max(y1, y);
          }
        }
      }
    }
    // The box bounds are inclusive; columns 40 to 87 give a width of 48.
    int fw = x1 - x0 + 1, fh = y1 - y0 + 1;
    // Frames run in columns and directions run in rows.
    BufferedImage out = new BufferedImage(fw * frames, fh * DIRS, BufferedImage.TYPE_INT_ARGB);
    for (int dir = 0; dir < DIRS; dir++) for (int f = 0; f < frames; f++) {
      byte[] px = drawn[dir][f].rgba();
      for (int y = 0; y < fh; y++) for (int x = 0; x < fw; x++) {
        // Repacks the RGBA bytes as an ARGB int. Fully transparent pixels are skipped and stay
        // zero in the new image.
        int i = ((y + y0) * CANVAS_W + (x + x0)) * 4, a = px[i + 3] & 0xFF;
        if (a != 0) out.setRGB(f * fw + x, dir * fh + y,
            a << 24 | (px[i] & 0xFF) << 16 | (px[i + 1] & 0xFF) << 8 | (px[i + 2] & 0xFF));
      }
    }
    // With x0 = 40, the anchor sits 24 px into each frame.
    return new Sheet(out, fw, fh, CANVAS_AX - x0, CANVAS_AY - y0);
  }

  // Equipment layer per armor slot (0=head, 1=chest, 2=legs, 3=feet).
  private static final String[] LAYERS =
      {"humanoid", "humanoid", "humanoid_leggings", "humanoid"};

  /**
   * One piece of worn armor for the renderer: the slot's equipment layer in the
   * stack's dye and trim, plus wings for the chest slot. Null when the asset
   * has no image for any of them.
   */
  private static PlayerSprites.Armor armorPiece(AssetReader assets, Worn w, int slot) {
    Map<String, PlayerSprites.Pic> layers = new HashMap<>();
    ItemLook it = w.item();
    // The slot's layer is tinted by the stack's dye and trim.
    BufferedImage im = assets.equipmentImage(w.asset(), LAYERS[slot], it.dye(), it.trim(),
        it.trimMaterial());
    if (im != null) layers.put(LAYERS[slot], PlayerSprites.Pic.of(im));
    // Only the chest slot looks for wings, and they take the dye without trim.
    if (slot == 1) {
      BufferedImage wings = assets.equipmentImage(w.asset(), "wings", it.dye());
      if (wings != null) layers.put("wings", PlayerSprites.Pic.of(wings));
    }
    // The glint of the stack carries onto the whole piece.
    return layers.isEmpty() ? null : new PlayerSprites.Armor(layers, it.glint());
  }

  /**
   * A stack's head model as points, with its tint and glint, placed by its
   * {@code head} display transform onto the head at the given neck height.
   * Null when the model is empty.
   */
  private static float[] itemOn(AssetReader assets, ItemLook item, double neckY, double tick) {
    AssetReader.Model m = assets.model(assets.itemModel(item, AssetReader.Context.HEAD));
    if (m.elements().isEmpty()) return null;
    float[] pts = ModelPoints.of(assets, m, assets.itemTint(item), item.glint(), tick);
    // The model's head display transform is applied first, then the placement at neckY.
    return ModelPoints.transformed(pts, ModelPoints.then(ModelPoints.display(m, "head"), onHead(neckY)));
  }

  /**
   * A flat picture of a held item: the shield is cut from its entity texture,
   * anything else uses its icon. Null when there is no picture.
   */
  private static PlayerSprites.Pic held(AssetReader assets, ItemLook item) {
    if (item == null) return null;
    PlayerSprites.Pic p;
    // Shields take their face from the entity texture rather than the icon.
    if (item.model().equals("minecraft:shield")) {
      BufferedImage t =
          assets.image("assets/minecraft/textures/entity/shield/shield_base_nopattern.png");
      // A second texture path is tried when the first has no image; with neither, there is no
      // picture.
      if (t == null) t = assets.image("assets/minecraft/textures/entity/shield_base_nopattern.png");
      if (t == null) return null;
      // The shield's face on the texture, scaled to its resolution.
      int k = t.getWidth() / 64;
      p = PlayerSprites.Pic.of(t.getSubimage(k, k, 12 * k, 22 * k));
      p.kind = "shield";
    } else {
      BufferedImage im = ItemIcons.of(assets, item);
      if (im == null) return null;
      p = PlayerSprites.Pic.of(im);
    }
    p.key = item.model();
    // Handheld is always taken from the right-hand model, whichever hand holds the item.
    p.handheld = assets.modelIsHandheld(assets.itemModel(item, AssetReader.Context.RIGHT_HAND));
    return p;
  }

}
