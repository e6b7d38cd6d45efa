package com.linecorp.moments.tmplayouts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.linecorp.moments.Host;
import com.linecorp.moments.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RenderLayouts {
    @BeforeClass public static void host() { Host.start(); }

    @Test
    public void render() throws Exception {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).get();
        a.setTheme(R.style.AppTheme);
        a = Robolectric.buildActivity(AppCompatActivity.class).get();
        org.robolectric.android.controller.ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class);
        c.get().setTheme(R.style.AppTheme);
        a = c.setup().get();
        File dir = new File("target-layouts/render"); dir.mkdirs();
        for (int k = 0; k < 5; k++) {
            android.widget.TextView tv = k == 0 ? new android.widget.TextView(a) : new com.linecorp.moments.ui.common.widget.RobotoBlackTextView(a, null);
            tv.setText("Hello"); tv.setTextColor(0xFF000000); tv.setTextSize(20);
            if (k >= 2) { tv.setSingleLine(true); tv.setEllipsize(android.text.TextUtils.TruncateAt.END); }
            if (k >= 3) tv.setGravity(android.view.Gravity.CENTER);
            if (k == 4) { tv.setSingleLine(false); tv.setMaxLines(1); tv.setEllipsize(android.text.TextUtils.TruncateAt.END); }
            tv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
            Bitmap bb = Bitmap.createBitmap(Math.max(1, tv.getWidth()), Math.max(1, tv.getHeight()), Bitmap.Config.ARGB_8888);
            tv.draw(new Canvas(bb));
            int dark = 0; for (int x = 0; x < bb.getWidth(); x++) for (int y = 0; y < bb.getHeight(); y++) if (android.graphics.Color.alpha(bb.getPixel(x, y)) > 128) dark++;
            System.out.println("TV" + k + " " + tv.getWidth() + "x" + tv.getHeight() + " dark=" + dark);
        }
        String[] files = new File("src/main/res/layout").list(); java.util.Arrays.sort(files);
        Bitmap sheet = null; Canvas sc = null; int n = 0, sheetNo = 0;
        android.graphics.Paint tp = new android.graphics.Paint(); tp.setTextSize(22); tp.setColor(0xFFFF0000);
        for (String f : files) {
            String name = f.replace(".xml", "");
            int id = a.getResources().getIdentifier(name, "layout", a.getPackageName());
            try {
                FrameLayout parent = new FrameLayout(a);
                parent.setBackgroundColor(0xFFFFFFFF);
                LayoutInflater.from(a).inflate(id, parent, true);
                makeVisible(parent);
                parent.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
                parent.layout(0, 0, 720, 1280);
                View ab = parent.findViewById(R.id.action_bar);
                if (ab instanceof com.linecorp.moments.ui.ActionBar) { android.widget.TextView t = (android.widget.TextView) ab.findViewById(R.id.center_txt); if (name.equals("fragment_like")) t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); System.out.println("CT " + name + " top=" + t.getTop() + " b=" + t.getBottom() + " scrollX=" + t.getScrollX() + " [" + t.getText() + "] " + t.getWidth() + "x" + t.getHeight() + " vis=" + t.getVisibility() + " col=" + Integer.toHexString(t.getCurrentTextColor()) + " x=" + t.getLeft()); }
                Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
                parent.draw(new Canvas(b));
                if (sheet == null) { sheet = Bitmap.createBitmap(1440, 1300, Bitmap.Config.ARGB_8888); sc = new Canvas(sheet); sc.drawColor(0xFF808080); }
                int col = n % 4, row = n / 4;
                sc.save(); sc.translate(col * 360, row * 650); sc.scale(0.5f, 0.5f); sc.drawBitmap(b, 0, 0, null); sc.restore();
                sc.drawText(name, col * 360 + 4, row * 650 + 648, tp);
                n++;
                if (n == 8) { try (FileOutputStream o = new FileOutputStream(new File(dir, "sheet" + (sheetNo++) + ".png"))) { sheet.compress(Bitmap.CompressFormat.PNG, 100, o); } sheet = null; n = 0; }
            } catch (Throwable t) { System.out.println("RENDER " + name + " " + t); }
        }
        if (sheet != null) try (FileOutputStream o = new FileOutputStream(new File(dir, "sheet" + (sheetNo++) + ".png"))) { sheet.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }

    static void makeVisible(View v) {
        if (Boolean.getBoolean("render.all") && v.getVisibility() != View.VISIBLE) v.setVisibility(View.VISIBLE);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) makeVisible(g.getChildAt(i));
        }
    }
}
