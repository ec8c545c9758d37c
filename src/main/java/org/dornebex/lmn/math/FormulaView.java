/*
 * Lays out a MathML-like tree, given as nested JSON arrays, into a tree of Box objects once, then
 * paints it either as a view or, through inline, as a span inside text. Each Box holds its width
 * and its extent above and below the baseline. Its Ink draws it from a left edge and a baseline,
 * so parents place children with arithmetic on those numbers alone. All inks share one Paint and
 * reset the settings they need before drawing.
 */
package org.dornebex.lmn.math;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.style.ReplacementSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

final class FormulaView extends View {
    private final int color; private final float size; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private Box expression;
    /**
     * Layout runs here, once, at 17 scaled pixels, so every later measure and draw reuses the same
     * Box tree.
     */
    FormulaView(Context c, JSONArray mathml, int color, String label) { super(c); this.color = color; size = getResources().getDisplayMetrics().scaledDensity * 17; expression = layout(mathml, size); setContentDescription(label); }
    /**
     * The extra 3 pixels leave room for the 1-pixel offset used in onDraw; a box of width 40.2, up
     * 14 and down 5 with no padding asks for 44 by 22.
     */
    @Override protected void onMeasure(int w, int h) { setMeasuredDimension(resolveSize((int)Math.ceil(expression.width) + getPaddingLeft() + getPaddingRight() + 3, w), resolveSize((int)Math.ceil(expression.up + expression.down) + getPaddingTop() + getPaddingBottom() + 3, h)); }
    @Override protected void onDraw(Canvas c) { expression.at(c, getPaddingLeft()+1, getPaddingTop()+expression.up+1); }

    static ReplacementSpan inline(Context c, JSONArray mathml, int color, String label, float maxWidth) {
        // The view is built only to lay out the formula; a formula wider than maxWidth is shrunk
        // uniformly, so width 300 with maxWidth 240 gives scale 0.8.
        FormulaView view = new FormulaView(c, mathml, color, label); Box box = view.expression; float scale = box.width > maxWidth ? maxWidth / box.width : 1f;
        return new ReplacementSpan() {
            @Override public int getSize(Paint ignored, CharSequence text, int start, int end, Paint.FontMetricsInt metrics) {
                // Grows the line's ascent and descent only when the scaled formula exceeds them,
                // so small formulas keep the text's line height.
                if (metrics != null) { metrics.ascent = Math.min(metrics.ascent, -(int)Math.ceil(box.up * scale)); metrics.descent = Math.max(metrics.descent, (int)Math.ceil(box.down * scale)); metrics.top = Math.min(metrics.top, metrics.ascent); metrics.bottom = Math.max(metrics.bottom, metrics.descent); }
                return (int)Math.ceil(box.width * scale) + 1;
            }
            // Scaling after moving the origin to the text baseline keeps the formula's baseline on
            // it at any scale.
            @Override public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int base, int bottom, Paint ignored) { canvas.save(); canvas.translate(x, base); canvas.scale(scale, scale); box.at(canvas, 0f, 0f); canvas.restore(); }
        };
    }

    private static final class Box {
        final float width, up, down; final Ink ink;
        Box(float width, float up, float down, Ink ink) { this.width = width; this.up = up; this.down = down; this.ink = ink; }
        void at(Canvas canvas, float x, float baseline) { ink.paint(canvas, x, baseline); }
    }
    interface Ink { void paint(Canvas canvas, float x, float baseline); }

    private Box text(String raw, float fontSize, boolean italic) {
        paint.setTypeface(Typeface.create("serif", italic ? Typeface.ITALIC : Typeface.NORMAL)); paint.setTextSize(fontSize);
        Paint.FontMetrics metrics = paint.getFontMetrics(); float width = paint.measureText(raw);
        // The ink sets typeface, size and colour again because other boxes may change the shared
        // Paint between measuring and drawing. An empty string still carries the font's ascent and
        // descent, which gives empty placeholders height.
        return new Box(width, -metrics.ascent, metrics.descent, (c, x, y) -> { paint.setTypeface(Typeface.create("serif", italic ? Typeface.ITALIC : Typeface.NORMAL)); paint.setTextSize(fontSize); paint.setColor(color); paint.setStyle(Paint.Style.FILL); c.drawText(raw, x, y, paint); });
    }
    private void line(Canvas canvas, float x1, float y1, float x2, float y2, float width) { paint.setColor(color); paint.setStrokeWidth(width); canvas.drawLine(x1, y1, x2, y2, paint); }
    private Box row(List<Box> boxes, float fontSize) { float width=0, up=0, down=0; for (Box b:boxes) { width += b.width; up = Math.max(up, b.up); down = Math.max(down, b.down); } return new Box(width, up, down, (c,x,y)->{ float pen=x; for (Box b:boxes) { b.at(c,pen,y); pen += b.width; } }); }

    private Box table(JSONArray rows, float fontSize) {
        List<List<Box>> cells = new ArrayList<>(); List<Float> widths = new ArrayList<>(); List<Float> offsets = new ArrayList<>(); float y=0;
        for (int r=0;r<rows.length();r++) { JSONArray cs=rows.optJSONArray(r).optJSONArray(1); if (cs==null) continue; List<Box>line=new ArrayList<>(); float up=0,down=0;
            for (int c=0;c<cs.length();c++) { Box b=layout(cs.optJSONArray(c),fontSize); line.add(b); up=Math.max(up,b.up); down=Math.max(down,b.down); if(widths.size()==c)widths.add(b.width); else widths.set(c,Math.max(widths.get(c),b.width)); }
            // offsets holds each row's baseline measured from the table top, with 0.15 of the font
            // size between rows; two rows of up 12 and down 4 at size 17 get offsets 12 and 30.55
            // and height 37.1.
            offsets.add(y+up); y += up+down+fontSize*.15f; cells.add(line); }
        // The table is centred slightly above the baseline.
        float width=0; for(float w:widths) width += w + fontSize*.4f; float up=y*.54f, down=y-up;
        // Every column, the last included, adds 0.4 of the font size of spacing; each cell is
        // centred in its column and set on its row's baseline.
        return new Box(width, up, down, (c,x,baseline)->{ for(int r=0;r<cells.size();r++){ float pen=x; for(int col=0;col<cells.get(r).size();col++){ Box b=cells.get(r).get(col); b.at(c,pen+(widths.get(col)-b.width)/2f,baseline-up+offsets.get(r)); pen+=widths.get(col)+fontSize*.4f; } } });
    }

    // Lays out a node given as [tag, children] or [tag, text].
    private Box layout(JSONArray node, float fontSize) {
        if (node == null) return text("", fontSize, false); String tag=node.optString(0); JSONArray child=node.optJSONArray(1);
        // A node whose second element is not an array is a leaf of text. Listed operators get thin
        // spaces on both sides, and an mi of exactly one character is italic, so x is slanted but
        // sin is upright.
        if (child == null) { if(tag.equals("mspace")) return new Box(fontSize*.25f,0,0,(c,x,y)->{}); String value=node.optString(1); if(tag.equals("mo")&&value.matches("[=+−∈∉≤≥⇒⇔→∧∨]")) value="\u2009"+value+"\u2009"; return text(value,fontSize,tag.equals("mi")&&value.length()==1); }
        if (tag.equals("mtable")) return table(child, fontSize);
        // Fraction parts use 0.89 of the size; the bar sits 0.27 of the font size above the
        // baseline, with 0.12 gaps to the numerator's bottom and the denominator's top. The flags
        // after it treat munder like msub and mover like msup.
        if (tag.equals("mfrac")&&child.length()==2) { Box a=layout(child.optJSONArray(0),fontSize*.89f), b=layout(child.optJSONArray(1),fontSize*.89f); float width=Math.max(a.width,b.width)+fontSize*.26f, axis=fontSize*.27f, gap=fontSize*.12f; return new Box(width,axis+gap+a.down+a.up,b.up+b.down+gap-axis,(c,x,y)->{ line(c,x,y-axis,x+width,y-axis,Math.max(1,fontSize*.045f)); a.at(c,x+(width-a.width)/2,y-axis-gap-a.down); b.at(c,x+(width-b.width)/2,y-axis+gap+b.up);});}        boolean sub=tag.equals("msub")||tag.equals("msubsup")||tag.equals("munder")||tag.equals("munderover"), sup=tag.equals("msup")||tag.equals("msubsup")||tag.equals("mover")||tag.equals("munderover");
        // Scripts use 0.67 of the size and an absent one becomes a tiny empty box. Under and over
        // scripts stack centred; others sit right of the base, so at size 17 a superscript
        // baseline is 9.86 above and a subscript one 5.78 below. Nodes with fewer than two
        // children fall through to the plain row built at the end of this line.
        if((sub||sup)&&child.length()>=2) { Box base=layout(child.optJSONArray(0),fontSize), down=sub?layout(child.optJSONArray(1),fontSize*.67f):text("",fontSize*.1f,false), up=sup?layout(child.optJSONArray(sub?2:1),fontSize*.67f):text("",fontSize*.1f,false); boolean under=tag.startsWith("munder")||tag.equals("mover"); float yUp=under?base.up+up.down+fontSize*.05f:fontSize*.58f, yDown=under?base.down+down.up+fontSize*.05f:fontSize*.34f; float width=under?Math.max(base.width,Math.max(down.width,up.width)):base.width+Math.max(down.width,up.width); return new Box(width, Math.max(base.up,sup?yUp+up.up:0), Math.max(base.down,sub?yDown+down.down:0),(c,x,y)->{ base.at(c,under?x+(width-base.width)/2:x,y); if(sub) down.at(c,x+(under?(width-down.width)/2:base.width),y+yDown); if(sup) up.at(c,under?x+(width-up.width)/2:x+base.width,y-yUp);});}        List<Box> boxes=new ArrayList<>(); for(int i=0;i<child.length();i++) boxes.add(layout(child.optJSONArray(i),fontSize)); Box body=row(boxes,fontSize);
        // Both msqrt and mroot put every child in one row after the radical glyph, with a bar
        // along the row's top.
        if(tag.equals("msqrt")||tag.equals("mroot")) { Box root=text("√",fontSize,false); return new Box(root.width+body.width,Math.max(root.up,body.up+fontSize*.12f),Math.max(root.down,body.down),(c,x,y)->{ root.at(c,x,y); body.at(c,x+root.width,y); line(c,x+root.width,y-body.up,x+root.width+body.width,y-body.up,Math.max(1,fontSize*.045f)); }); }
        return body;
    }
}
