/*
 * Pins the input validators to the edge cases on each side of what they accept, and checks that
 * the fragment helpers reuse a page already added under a tag instead of adding the new instance
 * passed in.
 */
package com.galrodex.raldevel.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RaldeVelUtilsTest {

    @Test
    public void validatorsOnTheirEdges() {
        // The cases bracket the last part of the domain: two and six letters pass, one and seven
        // fail, and so does a missing dot or a space in the local part.
        assertTrue(RaldeVelUtils.isEmailValid("a@b.co"));
        assertTrue(RaldeVelUtils.isEmailValid("first.last-1@mail.example.museum"));
        assertFalse(RaldeVelUtils.isEmailValid("a@b"));
        assertFalse(RaldeVelUtils.isEmailValid("a@b.c"));
        assertFalse(RaldeVelUtils.isEmailValid("a@b.abcdefg"));
        assertFalse(RaldeVelUtils.isEmailValid("a b@c.co"));

        // Lengths five and sixteen pass while four and seventeen fail; all letters or all digits
        // fail, letters followed by underscores pass, and a hyphen fails.
        assertTrue(RaldeVelUtils.isDMValid("abc12"));
        assertTrue(RaldeVelUtils.isDMValid("abc__"));
        assertTrue(RaldeVelUtils.isDMValid("a234567890123456"));
        assertFalse(RaldeVelUtils.isDMValid("abcde"));
        assertFalse(RaldeVelUtils.isDMValid("12345"));
        assertFalse(RaldeVelUtils.isDMValid("ab_1"));
        assertFalse(RaldeVelUtils.isDMValid("a2345678901234567"));
        assertFalse(RaldeVelUtils.isDMValid("abc-12"));

        // Both the middle dot and the bullet are accepted between two parts, but not doubled or
        // leading; Latin letters and the empty string fail.
        assertTrue(RaldeVelUtils.isLegalName("张三"));
        assertTrue(RaldeVelUtils.isLegalName("阿·木"));
        assertTrue(RaldeVelUtils.isLegalName("阿•木"));
        assertFalse(RaldeVelUtils.isLegalName("阿··木"));
        assertFalse(RaldeVelUtils.isLegalName("·木"));
        assertFalse(RaldeVelUtils.isLegalName("Tom"));
        assertFalse(RaldeVelUtils.isLegalName(""));

        // Fifteen and eighteen digits pass and sixteen fail; a final lowercase x passes in the
        // eighteen-character form, but a final Y fails, and so does an x on a fourteen-character
        // string.
        assertTrue(RaldeVelUtils.isLegalId("123456789012345"));
        assertTrue(RaldeVelUtils.isLegalId("123456789012345678"));
        assertTrue(RaldeVelUtils.isLegalId("12345678901234567x"));
        assertFalse(RaldeVelUtils.isLegalId("1234567890123456"));
        assertFalse(RaldeVelUtils.isLegalId("12345678901234567Y"));
        assertFalse(RaldeVelUtils.isLegalId("1234567890123x"));
    }

    @Test
    public void aNewInstanceShowsThePageAlreadyUnderItsTag() {
        FragmentManager fm = Robolectric.setupActivity(Activity.class).getFragmentManager();
        Fragment page = new Fragment();
        RaldeVelUtils.showFragment(page, fm, "page", android.R.id.content);
        // Commits are asynchronous, so executePendingTransactions applies the hide before the next
        // showFragment looks up the tag.
        fm.beginTransaction().hide(page).commit();
        fm.executePendingTransactions();
        // A second page under the tag "page" is not added; the hidden page under that tag is shown
        // again instead.
        RaldeVelUtils.showFragment(new Fragment(), fm, "page", android.R.id.content);
        fm.executePendingTransactions();
        assertFalse(page.isHidden());

        Fragment other = new Fragment();
        RaldeVelUtils.hideToFragment(page, other, fm, "other", android.R.id.content);
        fm.executePendingTransactions();
        // Hiding "other" and asking for tag "page" shows the existing page rather than the new
        // Fragment, so page ends visible and other ends hidden.
        RaldeVelUtils.hideToFragment(other, new Fragment(), fm, "page", android.R.id.content);
        fm.executePendingTransactions();
        assertFalse(page.isHidden());
        assertTrue(other.isHidden());
    }
}
