/*
 * Checks that MapTool.Tool returns the Name of each of two comma-joined JSON objects, in order.
 */
package com.selvivia;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tools.MapTool;

/** tools.MapTool: the names of a dataset's two address blocks. */
@RunWith(RobolectricTestRunner.class)
public class MapToolTest {

    @Test
    public void twoAddressBlocksGiveBothNames() {
        // The two objects are joined by a bare comma, without array brackets.
        String dataset = "{\"Id\":\"1451283244790\",\"Name\":\"河北省\"},{\"Id\":\"1451283244793\",\"Name\":\"石家庄市\"}";
        assertArrayEquals(new String[] { "河北省", "石家庄市" }, MapTool.Tool(dataset));
    }
}
