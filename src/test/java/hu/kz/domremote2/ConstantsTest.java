/*
 * Tests, under Robolectric, the static store in Constants: how status values reach devices in the
 * saved tree, how that tree and its ids survive a save and reload under the selected profile, how
 * a device travels in a Parcel with its children, and how profiles keep their order and the
 * selection. setUp clears the selected profile and the static device fields first, because static
 * state outlives a single test. Each device test builds a tree with the device helper, puts it in
 * Constants.rootDevices and saves it before exercising the store.
 */
package hu.kz.domremote2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import android.preference.PreferenceManager;

import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.objects.Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {

	// the patterns NetworkService passes for its output and dimmer branches
	private static final String OUTPUTS = "DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH";
	private static final String DIMMERS = "DIM|D10|DIMMER|DMX|DAL";

	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		Constants.setSelectedProfile(ctx, null);
		Constants.rootDevices = null;
		Constants.actualParent = null;
	}

	/**
	 * Name and label are type plus address, e.g. "BIR" and "   12A-1" give "BIR   12A-1", the same
	 * string the status keys below use.
	 */
	private static DomintellDevice device(String id, String type, String addr, int display) {
		DomintellDevice d = new DomintellDevice();
		d.setId(id);
		d.setDeviceType(type);
		d.setDeviceAddr(addr);
		d.setDeviceName(type + addr);
		d.setLabel(type + addr);
		d.setDeviceDisplayType(display);
		return d;
	}

	/**
	 * Device tests select a profile before saving, through a one-entry profile list.
	 */
	private void selectProfile(String id) {
		Profile p = new Profile(id, id, "", Profile.PROFILE);
		Constants.saveProfiles(ctx, new ArrayList<Profile>(Arrays.asList(p)));
		Constants.setSelectedProfile(ctx, p);
	}

	@Test
	public void statusValuesReachTheDevicesThatShowThem() {
		selectProfile("p1");
		DomintellDevice relay = device("r", "BIR", "   12A-1", 0);
		DomintellDevice memo = device("m", "MEM", "    20", 0);
		memo.setReference("BIR   12A-1");
		DomintellDevice varSwitch = device("v0", "VAR", "    10", 0);
		DomintellDevice varDimmer = device("v1", "VAR", "    10", 1);
		DomintellDevice varTemp = device("v3", "VAR", "    10", 3);
		DomintellDevice shutter = device("s", "TRV", "   001-1", 0);
		DomintellDevice group = device("g", "CUSTOM", "", 0);
		// One group holds all six test devices, so the setters are shown to find devices below the
		// top level.
		group.getChildDevices().addAll(Arrays.asList(relay, memo, varSwitch, varDimmer, varTemp, shutter));
		Constants.rootDevices = new ArrayList<DomintellDevice>(Arrays.asList(group));
		Constants.saveDevices(ctx);

		// output bit of a relay channel, mirrored by the memo that references it
		assertTrue(Constants.setDevValue(ctx, "BIR   12A-1", 1, OUTPUTS, new int[] { 4, 5, 9 }));
		assertTrue(Constants.updateMemoReferences("BIR   12A-1", 1));
		assertEquals(1, relay.getValue());
		assertEquals(1, memo.getValue());
		assertSame(memo, Constants.getMemoByReference("BIR   12A-1").get(0));

		// a VAR line goes through the output and the dimmer branch: each display type takes only its own
		assertTrue(Constants.setDevValue(ctx, "VAR    10", 1, OUTPUTS, new int[] { 4, 5 }));
		assertTrue(Constants.setDevValue(ctx, "VAR    10", 0x40, DIMMERS, new int[] { 1 }));
		assertEquals(1, varSwitch.getValue());
		assertEquals(0x40, varDimmer.getValue());
		assertEquals(0, varTemp.getValue());

		// shutters take the value unfiltered; unknown keys report nothing
		assertTrue(Constants.setDevValue(ctx, "TRV   001-1", -1));
		assertEquals(-1, shutter.getValue());
		// 12A-2 is not in the tree, so nothing is set and false comes back.
		assertFalse(Constants.setDevValue(ctx, "BIR   12A-2", 1, OUTPUTS, new int[] { 4, 5, 9 }));
	}

	@Test
	public void devicesSavedAndLoadedKeepIdsAndTree() {
		selectProfile("p1");
		DomintellDevice group = device("g1", "CUSTOM", "", 0);
		// Ampersands, quotes and angle brackets in the label, channel label and URL check that the
		// stored text comes back unchanged.
		group.setLabel("Kitchen & \"hall\"");
		DomintellDevice lamp = device("d1", "DIM", "   0A1-1", 1);
		lamp.setChannelLbl1("R&B <\"1\">");
		lamp.setJpegURL("http://cam/jpg?a=1&b=2");
		lamp.setParent(group);
		group.getChildDevices().add(lamp);
		DomintellDevice noId = device(null, "CUSTOM", "", 0);
		Constants.rootDevices = new ArrayList<DomintellDevice>(Arrays.asList(group, noId));
		Constants.saveDevices(ctx);

		// Clearing the tree first shows that loadDevices reads the saved copy, and that the id map
		// and the type-address lookup are rebuilt from it.
		Constants.rootDevices = null;
		Constants.loadDevices(ctx);
		List<DomintellDevice> roots = Constants.rootDevices;
		assertEquals(2, roots.size());
		DomintellDevice g = roots.get(0);
		assertEquals("g1", g.getId());
		assertEquals("Kitchen & \"hall\"", g.getLabel());
		DomintellDevice l = g.getChildDevices().get(0);
		assertEquals("d1", l.getId());
		assertEquals(1, l.getDeviceDisplayType());
		assertEquals("R&B <\"1\">", l.getChannelLbl1());
		assertEquals("http://cam/jpg?a=1&b=2", l.getJpegURL());
		assertSame(g, l.getParent());
		assertSame(l, Constants.deviceIdMap.get("d1"));
		assertSame(l, Constants.getDevByTypeAddr("DIM   0A1-1").get(0));

		// a device stored without an id gets one once, and keeps it on the next load
		String given = roots.get(1).getId();
		assertNotNull(given);
		Constants.loadDevices(ctx);
		assertEquals(given, Constants.rootDevices.get(1).getId());
	}

	@Test
	public void aDeviceInATreeTravelsInAParcelWithItsChildren() {
		DomintellDevice group = device("g", "CUSTOM", "", 0);
		DomintellDevice lamp = device("d", "DIM", "   0A1-1", 1);
		lamp.setParent(group);
		group.getChildDevices().add(lamp);
		Parcel p = Parcel.obtain();
		group.writeToParcel(p, 0);
		// Rewinds to the start before reading back what writeToParcel wrote.
		p.setDataPosition(0);
		DomintellDevice back = (DomintellDevice) DomintellDevice.CREATOR.createFromParcel(p);
		p.recycle();
		DomintellDevice child = back.getChildDevices().get(0);
		assertEquals("   0A1-1", child.getDeviceAddr());
		// The child's parent is the recreated group, not the original object.
		assertSame(back, child.getParent());
	}

	@Test
	public void profilesKeepTheirOrderAndSelectionIsRemembered() {
		Profile b = new Profile("b", "Beta", "", Profile.PROFILE);
		Profile a = new Profile("a", "Alpha", "homewifi", Profile.PROFILE);
		// Saved as b then a, not sorted by name or id.
		Constants.saveProfiles(ctx, Arrays.asList(b, a));

		List<Profile> loaded = Constants.getProfiles(ctx);
		// getProfiles hands back the cached Constants.profileList itself.
		assertSame(loaded, Constants.profileList);
		assertEquals("b", loaded.get(0).getProfileId());
		assertEquals("a", loaded.get(1).getProfileId());
		assertEquals("homewifi", loaded.get(1).getAutoSelectWifiNetworkName());

		Constants.setSelectedProfile(ctx, loaded.get(1));
		assertSame(loaded.get(1), Constants.getSelectedProfile(ctx));
		// The selection is remembered as the profile id under LAST_PROFILE in the default
		// preferences.
		assertEquals("a", PreferenceManager.getDefaultSharedPreferences(ctx).getString("LAST_PROFILE", null));
	}
}
