package com.amazon.alta.h2shared.utils;

import android.util.Log;

import com.amazon.alta.h2shared.models.AmazonUser;
import com.amazon.alta.h2shared.models.Beneficiary;
import com.amazon.alta.h2shared.models.Birthdate;
import com.amazon.alta.h2shared.models.Gender;
import com.amazon.alta.h2shared.models.HouseholdRole;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Utilities for working with JSON.
 */
public final class JSONUtils {

    private static final String ACCESS_TOKEN_KEY = "accessToken";
    private static final String BENEFIT_LIST = "benefitList";
    private static final String BENEFIT_MAP = "benefitMap";
    private static final String CUSTOMER_DIRECTED_ID = "customerDirectedId";
    private static final String DATE_OF_BIRTH_DAY_KEY = "day";
    private static final String DATE_OF_BIRTH_KEY = "birthday";
    private static final String DATE_OF_BIRTH_MONTH_KEY = "month";
    private static final String DATE_OF_BIRTH_YEAR_KEY = "year";
    private static final String DIRECTED_ID_KEY = "customerDirectedId";
    private static final String FIRST_NAME_KEY = "firstName";
    private static final String GENDER_FEMALE_VALUE = "Female";
    private static final String GENDER_KEY = "gender";
    private static final String GENDER_MALE_VALUE = "Male";
    private static final String HOUSEHOLD_ID_KEY = "householdId";
    private static final String HOUSEHOLD_ROLE_KEY = "householdRole";
    private static final String ICON_URL_KEY = "avatarUri";
    private static final String PENDING_ID_KEY = "pendingCustomerId";
    private static final String USER_EXPERIENCE_KEY = "customerUserExperience";

    private static final String TAG = Utils.getTag(JSONUtils.class);

    private JSONUtils() {}

    /**
     * Build and return a JSONArray of Beneficiaries from the provided List for removing shared
     * benefits.
     * @param beneficiaries List of beneficiaries to create a JSONArray for.
     * @return JSONArray of beneficiaries from the provided list.
     */
    public static JSONArray buildBeneficiaryArrayForRemoveSharedBenefits(
        final List<Beneficiary> beneficiaries)
    {
        // All or nothing: if one beneficiary cannot be serialised, the whole result becomes null
        // instead of a partial array. An empty list gives an empty array, not null.
        JSONArray beneficiaryArray = new JSONArray();
        for (Beneficiary beneficiary : beneficiaries) {
            final JSONObject beneficiaryObject = buildBeneficiaryObjectForRemoveSharedBenefits(
                beneficiary);
            if (beneficiaryObject == null) {
                beneficiaryArray = null;
                break;
            }

            beneficiaryArray.put(beneficiaryObject);
        }

        return beneficiaryArray;
    }

    /**
     * Build and return a JSONArray of Beneficiaries from the provided List for changing shared
     * benefits.
     * @param beneficiaries List of beneficiaries to create a JSONArray for.
     * @return JSONArray of beneficiaries from the provided list.
     */
    public static JSONArray buildBeneficiaryArrayForSetSharingBenefits(
        final List<Beneficiary> beneficiaries)
    {
        // Same all-or-nothing rule as the remove variant: one failed beneficiary makes the result
        // null.
        JSONArray beneficiaryArray = new JSONArray();
        for (Beneficiary beneficiary : beneficiaries) {
            final JSONObject beneficiaryObject = buildBeneficiaryObjectForSetSharingBenefits(
                beneficiary);
            if (beneficiaryObject == null) {
                beneficiaryArray = null;
                break;
            }

            beneficiaryArray.put(beneficiaryObject);
        }

        return beneficiaryArray;
    }

    /**
     * Build the JSONObject for removing shared benefits with a Beneficiary
     * @param beneficiary The beneficiary to build the JSONObject for.
     * @return JSONObject of the beneficiary.
     */
    public static JSONObject buildBeneficiaryObjectForRemoveSharedBenefits(
        final Beneficiary beneficiary)
    {
        JSONObject beneficiaryJSON = new JSONObject();
        try {
            beneficiaryJSON.put(CUSTOMER_DIRECTED_ID, beneficiary.getDirectedId());

            // Only the benefit keys are sent for removal. The values in the benefit map are
            // dropped.
            final Iterator<String> benefitKeys = beneficiary.getBenefitMap().keys();
            final JSONArray benefitList = new JSONArray();
            while (benefitKeys.hasNext()) {
                benefitList.put(benefitKeys.next());
            }

            beneficiaryJSON.put(BENEFIT_LIST, benefitList);

        } catch (JSONException e) {
            Log.e(TAG, "Exception while building beneficiary JSONObject.", e);
            beneficiaryJSON = null;
        }

        return beneficiaryJSON;
    }

    /**
     * Build the JSONObject for changing shared benefits with a Beneficiary
     * @param beneficiary The beneficiary to build the JSONObject for.
     * @return JSONObject of the beneficiary.
     */
    public static JSONObject buildBeneficiaryObjectForSetSharingBenefits(
        final Beneficiary beneficiary)
    {
        JSONObject beneficiaryJSON = new JSONObject();
        try {
            beneficiaryJSON.put(CUSTOMER_DIRECTED_ID, beneficiary.getDirectedId());
            // The benefit map is sent whole, values included. The remove payload keeps only its
            // keys.
            beneficiaryJSON.put(BENEFIT_MAP, beneficiary.getBenefitMap());
        } catch (JSONException e) {
            Log.e(TAG, "Exception while building beneficiary JSONObject.", e);
            beneficiaryJSON = null;
        }

        return beneficiaryJSON;
    }

    /**
     * Build and return a JSONObject from the provided Birthdate.
     * @param dateOfBirth Birthdate of the user.
     * @return JSONObject containing the birthdate.
     */
    public static JSONObject buildDateOfBirthBlob(final Birthdate dateOfBirth) {
        JSONObject dateOfBirthBlob = null;
        if (dateOfBirth != null) {
            dateOfBirthBlob = new JSONObject();
            try {
                // Each part is written as a string, not a number. For example, day 5 becomes "5".
                dateOfBirthBlob.put(DATE_OF_BIRTH_DAY_KEY,
                                   String.valueOf(dateOfBirth.getDayOfMonth()));
                dateOfBirthBlob.put(DATE_OF_BIRTH_MONTH_KEY, String.valueOf(dateOfBirth.getMonth()));
                dateOfBirthBlob.put(DATE_OF_BIRTH_YEAR_KEY, String.valueOf(dateOfBirth.getYear()));
            }
            catch (final JSONException exception) {
                dateOfBirthBlob = null;
                Log.e(TAG, "Error while creating birthdate blob: " + dateOfBirth.toString(),
                    exception);
            }
        }

        return dateOfBirthBlob;
    }

    /**
     * Build the JSONObject for the provided User.
     * @param user User to construct the JSON object for.
     * @param householdId current user's household id
     * @return JSONObject of the user or null if the user JSON object can't be built.
     */
    public static JSONObject buildUserObject(final AmazonUser user, final String householdId) {
        JSONObject userObject = null;
        // Passing userIsValid guarantees a non-null role, which the role toString call below
        // relies on.
        if (userIsValid(user)) {
            userObject = new JSONObject();

            final Gender gender = user.getGender();
            final String genderValue;
            if (gender != null) {
                // Any non-null gender other than FEMALE is written as the male value.
                genderValue = gender == Gender.FEMALE ?
                    GENDER_FEMALE_VALUE :
                    GENDER_MALE_VALUE;
            }
            else {
                genderValue = null;
            }
            try {
                // org.json removes a key whose value is null. A null gender, birthdate blob, icon
                // or pending id therefore leaves that key out entirely.
                userObject.put(FIRST_NAME_KEY, user.getName());
                userObject.put(GENDER_KEY, genderValue);
                userObject.put(DATE_OF_BIRTH_KEY, buildDateOfBirthBlob(user.getBirthdate()));
                userObject.put(ICON_URL_KEY, user.getIconRemoteLocation());
                userObject.put(DIRECTED_ID_KEY, AmazonUser.getRelevantId(user));
                userObject.put(PENDING_ID_KEY, user.getPendingId());
                userObject.put(HOUSEHOLD_ROLE_KEY, user.getRole().toString());
                // JSONObject.NULL keeps the household id key present with a null value when the id
                // is null or empty. A plain null would drop the key.
                userObject.put(HOUSEHOLD_ID_KEY, Utils.isNotEmpty(householdId)
                        ? householdId : JSONObject.NULL);
                userObject.put(USER_EXPERIENCE_KEY, user.getUserExperience().name());
            }
            catch (final JSONException e) {
                Log.e(TAG, "Exception while building user JSONObject.", e);
                userObject = null;
            }

        } else {
            Log.e(TAG, "Found an invalid user: user=" + user);
        }

        return userObject;
    }

    /**
     * Build an array of JSONObject representation of the users from the provided list.
     * @param users A list of users to build the JSONArray for.
     * @param householdId current user's household id
     * @return JSONArray for the list of users.
     */
    public static JSONArray buildUsersArray(List<AmazonUser> users, final String householdId)
    {
        // Null as soon as any user is invalid or fails to serialise. Otherwise there is one entry
        // per user, in list order.
        JSONArray usersArray = new JSONArray();
        for (AmazonUser user : users) {
            JSONObject userObject = buildUserObject(user, householdId);
            if (userObject == null) {
                usersArray = null;
                break;
            }

            usersArray.put(userObject);
        }

        return usersArray;
    }

    /**
     * Build an array of JSONObject representation of the users from the provided list and add the
     * accessToken to each user. If this fails at any point it returns null.
     * @param users A list of the users to build the JSONArray for.
     * @param token The token to add to each user.
     * @return JSONArray of all the users from the provided list.
     */
    public static JSONArray buildUsersArrayWithAuthToken(
        final List<AmazonUser> users,
        final String householdId,
        final String token)
    {
        JSONArray usersArray = new JSONArray();
        for (AmazonUser user : users) {
            // Every user gets the same token. Any failure returns null for the whole array, never
            // a partial one.
            final JSONObject userObject = buildUserObject(user, householdId);
            try {
                if (userObject == null) {
                    return null;
                }
                userObject.put(ACCESS_TOKEN_KEY, token);
            }
            catch (JSONException e) {
                Log.e(TAG, "Exception while adding token to user JSONObject.", e);
                return null;
            }

            usersArray.put(userObject);
        }

        return usersArray;
    }

    /**
     * Get the value that is associated to the given key in the JSONObject as a String. If value
     * is null or empty then function returns null.
     * @param jsonObject JSONObject to parse the result from.
     * @param key Key associated with map.
     * @return String value associated with the key in the json object.
     */
    public static String getJSONValue(
        final JSONObject jsonObject,
        final String key) throws JSONException
    {
        String value = null;
        // A missing key, a JSON null and an empty string all come back as null. getString coerces
        // non-string values, so a number 5 returns "5".
        if (jsonObject.has(key) && !jsonObject.isNull(key)) {
            String stringValue = jsonObject.getString(key);
            if (Utils.isNotEmpty(stringValue)) {
                value = stringValue;
            }
        }

        return value;
    }

    /**
     * A convenience function to determine if the JSON array is not null and not empty.
     * @param jsonArray JSONArray to check
     * @return - true if the JSON array is neither null nor empty; false otherwise
     */
    public static boolean isNotEmpty(final JSONArray jsonArray) {
        return !isNullOrEmpty(jsonArray);
    }

    /**
     * A convenience function to determine if the JSON array is either null or empty.
     * @param jsonArray JSONArray to check
     * @return - true if the JSON array is either null or empty; false otherwise
     */
    public static boolean isNullOrEmpty(final JSONArray jsonArray) {
        return jsonArray == null || jsonArray.length() == 0;
    }

    /**
     * Given a string that is either null, empty, or represents a JSON Object this
     * will return the parsed JSON Object, or null if the string is null or empty.
     * @param jsonString String to parse
     * @return Parsed JSON Object from string or null.
     */
    public static JSONObject parseJSONObject(final String jsonString) throws JSONException
    {
        final JSONObject jsonObject;
        // Null or empty input gives null without parsing. Any other text, including whitespace
        // only, must be a JSON object, or a JSONException is thrown.
        if (Utils.isNullOrEmpty(jsonString)) {
            jsonObject = null;
        } else {
            jsonObject = new JSONObject(new JSONTokener(jsonString));
        }

        return jsonObject;
    }

    /**
     * Build an array of string representation of the provided JSONArray.
     * @param array JSONArray to build the string array for.
     * @return String array of the provided JSONArray or null if the provided JSONArray is null.
     */
    public static ArrayList<String> stringListFromJSONArray(final JSONArray array) {
        ArrayList<String> phoneStringList;
        if (array == null) {
            phoneStringList = null;
        } else {
            // An element that getString cannot read is logged and skipped. The list can then be
            // shorter than the array, and indexes may not line up.
            final int phoneCount = array.length();
            phoneStringList = new ArrayList<>(phoneCount);
            for (int i = 0; i < phoneCount; i++) {

                try {
                    phoneStringList.add(array.getString(i));
                } catch (JSONException e) {
                    Log.e(TAG, "Error adding item to string array.");
                }
            }
        }
        return phoneStringList;
    }

    /**
     * Extra fields are required only for the CHILD role: name, icon location, gender and
     * birthdate. Other roles need only a non-null role.
     */
    private static boolean userIsValid(final AmazonUser user) {
        // A null role passes every child clause and is rejected only by the last one. A null user
        // throws.
        return (user.getRole() != HouseholdRole.CHILD
                || !Utils.isNullOrEmpty(user.getName()))
                && (user.getRole() != HouseholdRole.CHILD
                || !Utils.isNullOrEmpty(user.getIconRemoteLocation()))
                && (user.getRole() != HouseholdRole.CHILD || user.getGender() != null)
                && (user.getRole() != HouseholdRole.CHILD || user.getBirthdate() != null)
                && user.getRole() != null;
    }

}
