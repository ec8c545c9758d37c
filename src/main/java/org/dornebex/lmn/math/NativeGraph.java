/*
 * Draws a relation diagram from JSON: nodes given column by column become buttons at fixed
 * positions, and edges are drawn as curves on a layer beneath them. The stage has a fixed size and
 * scrolls horizontally; tapping a node passes its JSON object to open. Nothing is added when there
 * are fewer than two columns or no edges.
 */
package org.dornebex.lmn.math;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeGraph {
    static void add(LinearLayout root, NativeUi ui, JSONObject data, Consumer<JSONObject> open) {
        JSONArray columns = NativeUi.array(data, "columns"), edges = NativeUi.array(data, "edges"); if(columns.length()<2||edges.length()==0) return; int maxRows=0; for(int c=0;c<columns.length();c++) maxRows=Math.max(maxRows,columns.optJSONArray(c).length());
        // Sizes are in dp; three columns give a stage width of 12*2 + 3*145 + 2*34 = 527, and the
        // height allows one row step per row of the tallest column.
        int nodeW=ui.dp(145), nodeH=ui.dp(66), colGap=ui.dp(34), rowGap=ui.dp(78), pad=ui.dp(12), height=pad*2+maxRows*rowGap, width=pad*2+columns.length()*nodeW+(columns.length()-1)*colGap;
        HorizontalScrollView horizontal = new HorizontalScrollView(ui.activity); horizontal.setFillViewport(true); horizontal.setBackground(ui.shape(ui.background,8,true)); FrameLayout stage=new FrameLayout(ui.activity);
        // Node centres, with each column vertically centred against the tallest one.
        Map<String,PointF> centers=new LinkedHashMap<>(); for(int c=0;c<columns.length();c++) { JSONArray set=columns.optJSONArray(c); for(int r=0;r<set.length();r++) centers.put(set.optJSONObject(r).optString("id"), new PointF(pad+c*(nodeW+colGap)+nodeW*.5f, pad+(maxRows-set.length())*.5f*rowGap+r*rowGap+nodeH*.5f)); }
        // Added before the buttons so edges lie beneath them. Each curve leaves the source box
        // side facing the target and enters the facing side of the target, flipping when the
        // target lies left; both control points at the middle x make the ends horizontal. Edges
        // naming an unknown id are skipped.
        stage.addView(new View(ui.activity){ final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); @Override protected void onDraw(Canvas c){ p.setColor(ui.accent); p.setStrokeWidth(ui.dp(1.5f)); p.setStyle(Paint.Style.STROKE); for(int i=0;i<edges.length();i++){ JSONObject e=edges.optJSONObject(i); PointF a=centers.get(e.optString("from")), b=centers.get(e.optString("to")); if(a==null||b==null) continue; float s=b.x>=a.x?1:-1; float x1=a.x+s*nodeW/2, x2=b.x-s*nodeW/2, mid=(x1+x2)/2; if(e.optBoolean("auxiliary")) p.setPathEffect(new DashPathEffect(new float[]{ui.dp(4),ui.dp(3)},0)); else p.setPathEffect(null); Path path=new Path(); path.moveTo(x1,a.y); path.cubicTo(mid,a.y,mid,b.y,x2,b.y); c.drawPath(path,p); String type=e.optString("type"); /* auxiliary and symmetric relations get no arrowhead */ if(!e.optBoolean("auxiliary")&&!type.equals("参与")&&!type.equals("同构")&&!type.equals("逻辑等价")&&!type.equals("等价关系")) { c.drawLine(x2,b.y,x2-s*ui.dp(5),b.y-ui.dp(3),p); c.drawLine(x2,b.y,x2-s*ui.dp(5),b.y+ui.dp(3),p); } } } },new FrameLayout.LayoutParams(width, height));
        // Each button is placed from its computed centre; the node whose id equals focus is passed
        // to ui.button as focused, and a non-empty caption becomes a second line.
        for(int c=0;c<columns.length();c++){ JSONArray set=columns.optJSONArray(c); for(int r=0;r<set.length();r++){ JSONObject node=set.optJSONObject(r); boolean focus=node.optString("id").equals(data.optString("focus")); PointF center=centers.get(node.optString("id")); String caption=node.optString("caption"); Button button=ui.button(node.optString("label")+(caption.isEmpty()?"":"\n"+caption), focus, ()->open.accept(node)); button.setTextSize(12); button.setMaxLines(3); ui.padding(button,5,3,5,3); FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(nodeW,nodeH); params.leftMargin=Math.round(center.x-nodeW*.5f); params.topMargin=Math.round(center.y-nodeH*.5f); stage.addView(button,params); } }
        // The scroll view spans the full width at the stage's fixed height.
        horizontal.addView(stage,new FrameLayout.LayoutParams(width,height)); root.addView(horizontal,new LinearLayout.LayoutParams(-1,height)); ui.gap(root,8);
    }
}
