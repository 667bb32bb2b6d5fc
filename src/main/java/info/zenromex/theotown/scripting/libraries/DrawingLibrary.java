/*
 * Lets Lua scripts draw through the game engine and place drawings on city tiles. setCity prepares
 * a Drawer for the city and starts it on the engine, and setTile then moves a shared origin to a
 * tile's absolute position and sets the engine scale to match. Most drawing functions add that
 * origin to their coordinates, but drawTileFrame draws through the Drawer instead. reset and
 * setCity put the origin back to zero. Colour, alpha, scale and size functions read or write
 * engine state directly.
 */
package info.zenromex.theotown.scripting.libraries;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.IsoConverter;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.scripting.ManagedLibrary;
import info.zenromex.theotown.scripting.SimpleLuaLibrary;
import info.zenromex.theotown.util.Drawing;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;

public class DrawingLibrary extends ManagedLibrary implements SimpleLuaLibrary.LibraryInjector {

    /**
     * This offset is added to the coordinates in drawText, drawImage, drawImageRect and drawLine,
     * and setTile sets it.
     */
    private float originX, originY;
    private City city;
    private IsoConverter iso;
    private Drawer drawer;

    private Stapel2DGameContext context;

    public DrawingLibrary(Stapel2DGameContext context) {
        super("libs/Drawing.lua");

        this.context = context;
    }

    /**
     * Call this before setTile or drawTileFrame. The Drawer is reused only while it belongs to the
     * same city, otherwise a new one is built, and then it begins on the engine. Passing null ends
     * the current drawer but keeps the drawer and iso references.
     */
    public void setCity(City city) {
        this.city = city;

        if (city != null) {
            if (drawer == null || drawer.getCity() != city)
                drawer = new Drawer(city);

            iso = city.getIsoConverter();
            drawer.begin(context.getEngine());
        } else {
            if (drawer != null)
                drawer.end();
        }

        originX = 0;
        originY = 0;
    }

    @Override
    public void unload(Globals globals) {
        super.unload(globals);
    }

    @Override
    public void inject(final LuaValue library, Globals globals) {
        // The engine is fetched once here, and every function below keeps using it.
        final Engine engine = context.getEngine();

        library.set("getSize", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return varargsOf(valueOf(engine.getVirtualWidth()),
                        valueOf(engine.getVirtualHeight()));
            }

        });

        // A later setTile replaces this scale with the city's absolute scale.
        library.set("setScale", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue x, LuaValue y) {
                engine.setScale((float) x.checkdouble(),
                        (float) y.checkdouble());
                return NIL;
            }

        });

        library.set("getScale", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return varargsOf(valueOf(engine.getScaleX()), valueOf(engine.getScaleY()));
            }

        });

        library.set("setTile", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Uses the city, iso and drawer that setCity set up. The tile's original
                // coordinates are rotated and converted to an absolute position, which is floored
                // before the optional offset times the absolute scale is added. For example, an
                // absolute x of 100.7 with offset 0.5 and scale 2 gives originX = 100 + 1 = 101.
                int x = args.arg(1).checkint(), y = args.arg(2).checkint();

                drawer.setRealTile(x, y);

                float ox = (float) args.arg(3).optdouble(0);
                float oy = (float) args.arg(4).optdouble(0);

                float absScaleX = iso.getAbsScaleX();
                float absScaleY = iso.getAbsScaleY();

                float isoX = city.originalToRotatedX(x, y);
                float isoY = city.originalToRotatedY(x, y);

                originX = (float) Math.floor(iso.isoToAbsX(isoX, isoY))
                        + absScaleX * ox;
                originY = (float) Math.floor(iso.isoToAbsY(isoX, isoY))
                        + absScaleY * oy;

                // Setting the engine to the city's absolute scale makes later drawing match the
                // map zoom.
                engine.setScale(absScaleX, absScaleY);

                return NIL;
            }
        });

        library.set("reset", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                // Clears the engine state and the tile origin, so later drawing uses plain screen
                // coordinates.
                engine.reset();

                originX = 0;
                originY = 0;

                return NIL;
            }
        });

        library.set("setColor", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue red, LuaValue green, LuaValue blue) {
                engine.setColor(red.checkint(), green.checkint(),
                        blue.checkint());
                return NIL;
            }
        });

        library.set("getColor", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return varargsOf(valueOf(engine.getRed()),
                        valueOf(engine.getGreen()), valueOf(engine.getBlue()));
            }
        });

        library.set("setAlpha", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue alpha) {
                // Lua gives alpha as 0 to 1, and the engine stores it as 0 to 255. For example,
                // 0.5 becomes round(127.5) = 128, and getAlpha then reports 128/255, about 0.502,
                // so a value does not come back exactly as it was set.
                engine.setTransparency(Math.round(255.0f * (float) alpha.checkdouble()));

                return NIL;
            }
        });

        library.set("getAlpha", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return valueOf(engine.getTransparency() / 255.0f);
            }
        });

        library.set("getTextSize", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                String text = args.checkjstring(1);
                LuaValue image = args.arg(2);

                Image img;

                // When the second argument is nil, the text is measured with the skin's default
                // font, otherwise the value is coerced to an Image.
                if (image.isnil()) {
                    img = Resources.skin.fontDefault;
                } else {
                    img = (Image) CoerceLuaToJava.coerce(image, Image.class);
                }

                return varargsOf(valueOf(img.getWidth(text)),
                        valueOf(img.getHeight(text)));
            }
        });

        library.set("getImageSize", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return super.invoke(args);
            }
        });

        library.set("drawText", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                String text = args.checkjstring(1);

                float x = (float) args.checkdouble(2) + originX;
                float y = (float) args.checkdouble(3) + originY;

                LuaValue image = args.arg(4);
                // Both anchors default to 0. The plain overload is used only when both are 0,
                // otherwise the longer call is made with zero for the two middle parameters and
                // then the anchors.
                float anchorX = (float) args.optdouble(5, 0);
                float anchorY = (float) args.optdouble(6, 0);

                Image img;

                if (image.isnil()) {
                    img = Resources.skin.fontDefault;
                } else {
                    img = (Image) CoerceLuaToJava.coerce(image, Image.class);
                }

                if (anchorX == 0 && anchorY == 0) {
                    engine.drawText(img, text, x, y);
                } else {
                    engine.drawText(img, text, x, y, 0.0f, 0.0f, anchorX, anchorY);
                }

                return NIL;
            }
        });

        library.set("drawImage", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue frame, LuaValue xArg, LuaValue yArg) {
                // The frame id indexes IMAGE_WORLD. x and y are optional and default to 0, which
                // is the current origin.
                int id = frame.checkint();
                float x = (float) xArg.optdouble(0) + originX;
                float y = (float) yArg.optdouble(0) + originY;

                engine.drawImage(Resources.IMAGE_WORLD, x, y, id);

                return NIL;
            }
        });

        library.set("drawTileFrame", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue frame) {
                // Draws at the tile chosen by setTile through the Drawer, without using originX or
                // originY, and does nothing until setCity has created a drawer. A flat tile is
                // raised 12 units per terrain height step, so height 2 draws at y -24. A sloped
                // tile lets its ground draw the frame on the slope.
                int id = frame.checkint();

                if (drawer != null) {
                    if (drawer.flat) {
                        drawer.draw(Resources.IMAGE_WORLD, 0.0f,
                                -12.0f * drawer.terrainHeight, id);
                    } else {
                        drawer.tile.ground.drawFrameOnSlope(drawer,
                                Resources.IMAGE_WORLD, id);
                    }
                }

                return NIL;
            }
        });

        library.set("drawImageRect", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                int imageId = args.arg(1).checkint();

                float x = (float) args.arg(2).optdouble(0) + originX;
                float y = (float) args.arg(3).optdouble(0) + originY;

                // Width and height default to 0 when they are left out.
                float w = (float) args.arg(4).optdouble(0);
                float h = (float) args.arg(5).optdouble(0);

                engine.drawImage(Resources.IMAGE_WORLD, x, y, w, h, imageId);

                return NIL;
            }
        });

        library.set("drawLine", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                float x0 = (float) args.arg(1).checkdouble() + originX;
                float y0 = (float) args.arg(2).checkdouble() + originY;

                float x1 = (float) args.arg(3).checkdouble() + originX;
                float y1 = (float) args.arg(4).checkdouble() + originY;

                // The line width defaults to 1, and all four endpoint coordinates are shifted by
                // the current origin.
                float w = (float) args.arg(5).optdouble(1);

                Drawing.drawLine(x0, y0, x1, y1, w, engine);

                return NIL;
            }
        });
    }

}
