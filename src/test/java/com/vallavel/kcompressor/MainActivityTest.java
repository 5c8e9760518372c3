package com.vallavel.kcompressor;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithSettingsHidden() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.btnCompress).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layoutCompressionSettings).getVisibility());
        assertEquals("Developed by Vexlor", text(main, R.id.txtProgress));
        assertEquals("CRF 26 (default 26) • Seimbang", text(main, R.id.txtCrfValue));
        assertEquals("Lanjutan: CRF 26 • Preset medium • Audio Original / Copy", text(main, R.id.txtCompressionSummary));
    }
}
