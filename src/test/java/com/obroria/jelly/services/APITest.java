/*
 * Signs a new user up, then checks the app's API layer against the running server through a probe
 * activity: the session stores the profile, ProfileModel.get fetches it, and ProfileModel.upload
 * writes a new bio. Each request carries a number, and the probe's answer for that number is read
 * before the next step, so the write is complete before the final read.
 */
package com.obroria.jelly.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obroria.jelly.AccountJobs;
import com.obroria.jelly.Accounts;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The app's API layer against the running server: the sign-in chain, then the stored profile read and written. */
@RunWith(RobolectricTestRunner.class)
public class APITest {

    @Test
    public void signedInUserReadsAndUpdatesStoredProfile() throws Exception {
        String email = Accounts.newEmail();
        Accounts.signUp(email);
        AccountJobs.Probe probe = AccountJobs.probe();
        // The probe is passed as the context, so the session reads the same stored sign-in data as
        // the app.
        SessionManager session = new SessionManager(probe);
        ProfileModel stored = session.getProfile();
        assertTrue(session.isLoggedIn());
        assertTrue(stored.getId() > 8);

        ProfileModel own = new ProfileModel();
        // The model sends its requests through the probe, which holds each reply under the number
        // the call was given.
        own.setActivity(probe);
        own.get(77);
        // The answer for request 77 is the JSON of the signed-in user's profile, parsed here with
        // a plain ObjectMapper.
        ProfileModel fetched = new ObjectMapper().readValue(probe.answer(77), ProfileModel.class);
        assertEquals(stored.getId(), fetched.getId());
        assertEquals(email, fetched.getEmail());
        // A profile whose id is unset is looked up in a list of fetched ones.
        assertFalse(Arrays.asList(fetched).contains(new ProfileModel()));

        ProfileModel change = new ProfileModel();
        change.setActivity(probe);
        change.setBio("Likes hiking");
        // Only the bio is set on this model, and the update is sent as request 78.
        change.upload(78);
        // Reading answer 78 before request 79 makes sure the update has finished before the
        // profile is fetched again.
        probe.answer(78);
        own.get(79);
        // The refetched profile carries the new bio, showing the upload reached the server.
        assertEquals("Likes hiking", new ObjectMapper().readValue(probe.answer(79), ProfileModel.class).getBio());
    }
}
