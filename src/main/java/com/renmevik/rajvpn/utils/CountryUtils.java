/*
 * Provides two static country lookups for Android UI code: one reads the country of the network
 * the device is registered on from the telephony service, and the other turns a country code
 * string into the resource ID of a flag drawable. The two methods share no state and need no call
 * order, since each works only on its arguments. The flag lookup is a single string switch whose
 * keys are mostly three-digit numeric codes, plus two lowercase letter codes. Anything unmatched
 * gets a fallback image, so a non-null code always yields a usable drawable ID.
 */
package com.renmevik.rajvpn.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.renmevik.rajvpn.R;

/**
 * Holds no fields and only static methods, so it is used without an instance and no call depends
 * on an earlier one.
 */
public class CountryUtils {
    /**
     * Gets the country by asking the platform telephony service for the current network's ISO
     * country code, which the Android API gives as lowercase two-letter text such as "fr". A null
     * context throws NullPointerException at the getSystemService call. Passed straight to
     * getFlagImage, this result finds a drawable only for the "bm" and "gf" cases; every other
     * two-letter code reaches the default branch.
     */
    public static String getDeviceCountryCode(Context context) {
        // getSystemService returns Object, so the cast to TelephonyManager is required; the
        // TELEPHONY_SERVICE key is what makes the returned object of that type.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The value reflects the network the device is registered on, not the SIM's home country,
        // so a roaming device reports the visited country, and the result can change between calls
        // as the device moves between networks.
        return telephonyManager.getNetworkCountryIso();
    }

    // Maps an ISO 3166-1 numeric code (plus a few lowercase alpha-2 codes) to its flag drawable
    public static int getFlagImage(String countryCode) {
        // Left unassigned here because every branch of the switch, including default, assigns it
        // before the return. Java's definite-assignment check relies on that default branch, so
        // removing it would stop the method compiling.
        int flag;

        // A String switch compares with equals, so matching is exact and case-sensitive: "bm"
        // matches, but "BM" or " bm" does not and yields no_image. A null countryCode throws
        // NullPointerException here before any case is tried, so callers must pass a non-null
        // value.
        switch (countryCode) {
            // The two letter-code keys are lowercase, the same form the telephony API returns.
            // Because they contain letters, they can never collide with the all-digit keys below,
            // so both kinds can live in one switch.
            case "bm":
                flag = R.drawable.flag_bermuda;
                break;
            // Letter keys must be written as exactly two lowercase characters; the switch applies
            // no case or whitespace conversion to the input, so supporting another letter code
            // means adding it here in that exact form.
            case "gf":
                flag = R.drawable.flag_guyane;
                break;
            // Numeric keys are three-character strings with leading zeros kept: "004" returns
            // flag_afghanistan, but "4" or "04" matches nothing and falls to default. A caller
            // holding the integer 4 gets a matching key from String.format("%03d", 4), which
            // yields "004".
            case "004":
                flag = R.drawable.flag_afghanistan;
                break;
            case "008":
                flag = R.drawable.flag_albania;
                break;
            // Numeric cases run in ascending order. Order does not change which case matches,
            // since each label is unique, but it makes a repeated code easy to spot. Java rejects
            // a switch with two identical case labels at compile time, so a duplicate added by
            // mistake stops the build rather than shadowing the earlier entry.
            case "010":
                flag = R.drawable.flag_antarctica;
                break;
            case "012":
                flag = R.drawable.flag_algeria;
                break;
            case "020":
                flag = R.drawable.flag_andorra;
                break;
            case "024":
                flag = R.drawable.flag_angola;
                break;
            case "028":
                flag = R.drawable.flag_antigua_and_barbuda;
                break;
            // "031" and "032" are separate labels even though they differ by one. There is no
            // range or prefix matching, so a code between listed ones, such as "030", is not
            // rounded to a neighbour and gets no_image.
            case "031":
                flag = R.drawable.flag_azerbaijan;
                break;
            case "032":
                flag = R.drawable.flag_argentina;
                break;
            case "036":
                flag = R.drawable.flag_australia;
                break;
            case "040":
                flag = R.drawable.flag_austria;
                break;
            case "044":
                flag = R.drawable.flag_bahamas;
                break;
            case "048":
                flag = R.drawable.flag_bahrain;
                break;
            case "050":
                flag = R.drawable.flag_bangladesh;
                break;
            case "051":
                flag = R.drawable.flag_armenia;
                break;
            case "052":
                flag = R.drawable.flag_barbados;
                break;
            case "056":
                flag = R.drawable.flag_belgium;
                break;
            case "064":
                flag = R.drawable.flag_bhutan;
                break;
            case "068":
                flag = R.drawable.flag_bolivia;
                break;
            case "070":
                flag = R.drawable.flag_bosnia;
                break;
            case "072":
                flag = R.drawable.flag_botswana;
                break;
            case "076":
                flag = R.drawable.flag_brazil;
                break;
            case "084":
                flag = R.drawable.flag_belize;
                break;
            case "090":
                flag = R.drawable.flag_soloman_islands;
                break;
            case "092":
                flag = R.drawable.flag_british_virgin_islands;
                break;
            case "096":
                flag = R.drawable.flag_brunei;
                break;
            // The only link between a key and its picture is the pair written in each case;
            // nothing derives one from the other. Checking or changing an entry therefore means
            // reading the key and the drawable name together.
            case "100":
                flag = R.drawable.flag_bulgaria;
                break;
            case "104":
                flag = R.drawable.flag_myanmar;
                break;
            case "108":
                flag = R.drawable.flag_burundi;
                break;
            case "112":
                flag = R.drawable.flag_belarus;
                break;
            case "116":
                flag = R.drawable.flag_cambodia;
                break;
            case "120":
                flag = R.drawable.flag_cameroon;
                break;
            case "124":
                flag = R.drawable.flag_canada;
                break;
            case "132":
                flag = R.drawable.flag_cape_verde;
                break;
            case "136":
                flag = R.drawable.flag_cayman_islands;
                break;
            case "140":
                flag = R.drawable.flag_central_african_republic;
                break;
            case "144":
                flag = R.drawable.flag_sri_lanka;
                break;
            case "148":
                flag = R.drawable.flag_chad;
                break;
            case "152":
                flag = R.drawable.flag_chile;
                break;
            case "156":
                flag = R.drawable.flag_china;
                break;
            // Taiwan, Hong Kong ("344") and Macao ("446") each have a key separate from "156", so
            // each returns its own drawable rather than flag_china.
            case "158":
                flag = R.drawable.flag_taiwan;
                break;
            case "170":
                flag = R.drawable.flag_colombia;
                break;
            case "174":
                flag = R.drawable.flag_comoros;
                break;
            case "178":
                flag = R.drawable.flag_republic_of_the_congo;
                break;
            case "180":
                flag = R.drawable.flag_democratic_republic_of_the_congo;
                break;
            case "184":
                flag = R.drawable.flag_cook_islands;
                break;
            case "188":
                flag = R.drawable.flag_costa_rica;
                break;
            case "191":
                flag = R.drawable.flag_croatia;
                break;
            case "192":
                flag = R.drawable.flag_cuba;
                break;
            case "196":
                flag = R.drawable.flag_cyprus;
                break;
            // Gaps in the sequence are codes with no flag here. For example, "200" would fall
            // between "196" and "203" but has no case, so it returns no_image.
            case "203":
                flag = R.drawable.flag_czech_republic;
                break;
            case "204":
                flag = R.drawable.flag_benin;
                break;
            case "208":
                flag = R.drawable.flag_denmark;
                break;
            case "212":
                flag = R.drawable.flag_dominica;
                break;
            case "214":
                flag = R.drawable.flag_dominican_republic;
                break;
            case "218":
                flag = R.drawable.flag_ecuador;
                break;
            case "222":
                flag = R.drawable.flag_el_salvador;
                break;
            case "226":
                flag = R.drawable.flag_equatorial_guinea;
                break;
            case "231":
                flag = R.drawable.flag_ethiopia;
                break;
            case "232":
                flag = R.drawable.flag_eritrea;
                break;
            case "233":
                flag = R.drawable.flag_estonia;
                break;
            case "234":
                flag = R.drawable.flag_faroe_islands;
                break;
            case "238":
                flag = R.drawable.flag_falkland_islands;
                break;
            case "242":
                flag = R.drawable.flag_fiji;
                break;
            case "246":
                flag = R.drawable.flag_finland;
                break;
            case "250":
                flag = R.drawable.flag_france;
                break;
            case "258":
                flag = R.drawable.flag_french_polynesia;
                break;
            case "262":
                flag = R.drawable.flag_djibouti;
                break;
            case "266":
                flag = R.drawable.flag_gabon;
                break;
            case "268":
                flag = R.drawable.flag_georgia;
                break;
            case "270":
                flag = R.drawable.flag_gambia;
                break;
            case "276":
                flag = R.drawable.flag_germany;
                break;
            case "288":
                flag = R.drawable.flag_ghana;
                break;
            case "292":
                flag = R.drawable.flag_gibraltar;
                break;
            case "296":
                flag = R.drawable.flag_kiribati;
                break;
            case "300":
                flag = R.drawable.flag_greece;
                break;
            case "304":
                flag = R.drawable.flag_greenland;
                break;
            case "308":
                flag = R.drawable.flag_grenada;
                break;
            case "320":
                flag = R.drawable.flag_guatemala;
                break;
            case "324":
                flag = R.drawable.flag_guinea;
                break;
            case "328":
                flag = R.drawable.flag_guyana;
                break;
            case "332":
                flag = R.drawable.flag_haiti;
                break;
            case "340":
                flag = R.drawable.flag_honduras;
                break;
            case "344":
                flag = R.drawable.flag_hong_kong;
                break;
            case "348":
                flag = R.drawable.flag_hungary;
                break;
            case "356":
                flag = R.drawable.flag_india;
                break;
            case "360":
                flag = R.drawable.flag_indonesia;
                break;
            case "364":
                flag = R.drawable.flag_iran;
                break;
            case "368":
                flag = R.drawable.flag_iraq;
                break;
            case "372":
                flag = R.drawable.flag_ireland;
                break;
            case "376":
                flag = R.drawable.flag_israel;
                break;
            case "380":
                flag = R.drawable.flag_italy;
                break;
            case "384":
                flag = R.drawable.flag_cote_divoire;
                break;
            case "388":
                flag = R.drawable.flag_jamaica;
                break;
            case "392":
                flag = R.drawable.flag_japan;
                break;
            case "398":
                flag = R.drawable.flag_kazakhstan;
                break;
            case "400":
                flag = R.drawable.flag_jordan;
                break;
            case "404":
                flag = R.drawable.flag_kenya;
                break;
            case "408":
                flag = R.drawable.flag_north_korea;
                break;
            case "410":
                flag = R.drawable.flag_south_korea;
                break;
            case "414":
                flag = R.drawable.flag_kuwait;
                break;
            case "417":
                flag = R.drawable.flag_kyrgyzstan;
                break;
            case "418":
                flag = R.drawable.flag_laos;
                break;
            case "422":
                flag = R.drawable.flag_lebanon;
                break;
            case "426":
                flag = R.drawable.flag_lesotho;
                break;
            case "428":
                flag = R.drawable.flag_latvia;
                break;
            case "430":
                flag = R.drawable.flag_liberia;
                break;
            case "434":
                flag = R.drawable.flag_libya;
                break;
            case "438":
                flag = R.drawable.flag_liechtenstein;
                break;
            case "440":
                flag = R.drawable.flag_lithuania;
                break;
            case "442":
                flag = R.drawable.flag_luxembourg;
                break;
            case "446":
                flag = R.drawable.flag_macao;
                break;
            case "450":
                flag = R.drawable.flag_madagascar;
                break;
            case "454":
                flag = R.drawable.flag_malawi;
                break;
            case "458":
                flag = R.drawable.flag_malaysia;
                break;
            case "462":
                flag = R.drawable.flag_maldives;
                break;
            case "466":
                flag = R.drawable.flag_mali;
                break;
            case "470":
                flag = R.drawable.flag_malta;
                break;
            case "474":
                flag = R.drawable.flag_martinique;
                break;
            case "478":
                flag = R.drawable.flag_mauritania;
                break;
            case "480":
                flag = R.drawable.flag_mauritius;
                break;
            case "484":
                flag = R.drawable.flag_mexico;
                break;
            case "492":
                flag = R.drawable.flag_monaco;
                break;
            case "496":
                flag = R.drawable.flag_mongolia;
                break;
            case "498":
                flag = R.drawable.flag_moldova;
                break;
            // Each case refers to an R.drawable field generated from an image resource's file
            // name. Renaming or deleting an image, such as the one behind flag_of_montenegro here,
            // breaks compilation of this method until the case is updated.
            case "499":
                flag = R.drawable.flag_of_montenegro;
                break;
            case "500":
                flag = R.drawable.flag_montserrat;
                break;
            case "504":
                flag = R.drawable.flag_morocco;
                break;
            case "508":
                flag = R.drawable.flag_mozambique;
                break;
            case "512":
                flag = R.drawable.flag_oman;
                break;
            case "516":
                flag = R.drawable.flag_namibia;
                break;
            case "520":
                flag = R.drawable.flag_nauru;
                break;
            case "524":
                flag = R.drawable.flag_nepal;
                break;
            case "528":
                flag = R.drawable.flag_netherlands;
                break;
            case "533":
                flag = R.drawable.flag_aruba;
                break;
            case "540":
                flag = R.drawable.flag_new_caledonia;
                break;
            case "548":
                flag = R.drawable.flag_vanuatu;
                break;
            case "554":
                flag = R.drawable.flag_new_zealand;
                break;
            case "558":
                flag = R.drawable.flag_nicaragua;
                break;
            case "562":
                flag = R.drawable.flag_niger;
                break;
            case "566":
                flag = R.drawable.flag_nigeria;
                break;
            case "570":
                flag = R.drawable.flag_niue;
                break;
            case "578":
                flag = R.drawable.flag_norway;
                break;
            case "583":
                flag = R.drawable.flag_micronesia;
                break;
            case "584":
                flag = R.drawable.flag_marshall_islands;
                break;
            case "585":
                flag = R.drawable.flag_palau;
                break;
            case "586":
                flag = R.drawable.flag_pakistan;
                break;
            case "591":
                flag = R.drawable.flag_panama;
                break;
            case "598":
                flag = R.drawable.flag_papua_new_guinea;
                break;
            case "600":
                flag = R.drawable.flag_paraguay;
                break;
            case "604":
                flag = R.drawable.flag_peru;
                break;
            case "608":
                flag = R.drawable.flag_philippines;
                break;
            case "612":
                flag = R.drawable.flag_pitcairn_islands;
                break;
            case "616":
                flag = R.drawable.flag_poland;
                break;
            case "620":
                flag = R.drawable.flag_portugal;
                break;
            case "624":
                flag = R.drawable.flag_guinea_bissau;
                break;
            case "626":
                flag = R.drawable.flag_timor_leste;
                break;
            case "630":
                flag = R.drawable.flag_puerto_rico;
                break;
            case "634":
                flag = R.drawable.flag_qatar;
                break;
            case "642":
                flag = R.drawable.flag_romania;
                break;
            case "643":
                flag = R.drawable.flag_russian_federation;
                break;
            case "646":
                flag = R.drawable.flag_rwanda;
                break;
            case "652":
                flag = R.drawable.flag_saint_barthelemy;
                break;
            case "654":
                flag = R.drawable.flag_saint_helena;
                break;
            case "659":
                flag = R.drawable.flag_saint_kitts_and_nevis;
                break;
            case "660":
                flag = R.drawable.flag_anguilla;
                break;
            case "662":
                flag = R.drawable.flag_saint_lucia;
                break;
            // Each case ends with break. Without it, control would fall through into the next case
            // and overwrite flag, so "666" would return flag_saint_vicent_and_the_grenadines from
            // the following case instead.
            case "666":
                flag = R.drawable.flag_saint_pierre;
                break;
            case "670":
                flag = R.drawable.flag_saint_vicent_and_the_grenadines;
                break;
            case "674":
                flag = R.drawable.flag_san_marino;
                break;
            case "678":
                flag = R.drawable.flag_sao_tome_and_principe;
                break;
            case "682":
                flag = R.drawable.flag_saudi_arabia;
                break;
            case "686":
                flag = R.drawable.flag_senegal;
                break;
            case "688":
                flag = R.drawable.flag_serbia;
                break;
            case "690":
                flag = R.drawable.flag_seychelles;
                break;
            case "694":
                flag = R.drawable.flag_sierra_leone;
                break;
            case "702":
                flag = R.drawable.flag_singapore;
                break;
            case "703":
                flag = R.drawable.flag_slovakia;
                break;
            case "704":
                flag = R.drawable.flag_vietnam;
                break;
            case "705":
                flag = R.drawable.flag_slovenia;
                break;
            case "706":
                flag = R.drawable.flag_somalia;
                break;
            case "710":
                flag = R.drawable.flag_south_africa;
                break;
            case "716":
                flag = R.drawable.flag_zimbabuwe;
                break;
            // Adding a country means one new case with a unique three-digit key and an existing
            // drawable. Nothing else in the class lists the codes, so no second table needs
            // updating.
            case "724":
                flag = R.drawable.flag_spain;
                break;
            case "728":
                flag = R.drawable.flag_south_sudan;
                break;
            case "729":
                flag = R.drawable.flag_sudan;
                break;
            case "740":
                flag = R.drawable.flag_suriname;
                break;
            case "752":
                flag = R.drawable.flag_sweden;
                break;
            case "756":
                flag = R.drawable.flag_switzerland;
                break;
            case "760":
                flag = R.drawable.flag_syria;
                break;
            case "762":
                flag = R.drawable.flag_tajikistan;
                break;
            case "764":
                flag = R.drawable.flag_thailand;
                break;
            case "768":
                flag = R.drawable.flag_togo;
                break;
            case "772":
                flag = R.drawable.flag_tokelau;
                break;
            case "776":
                flag = R.drawable.flag_tonga;
                break;
            case "780":
                flag = R.drawable.flag_trinidad_and_tobago;
                break;
            case "784":
                flag = R.drawable.flag_uae;
                break;
            case "788":
                flag = R.drawable.flag_tunisia;
                break;
            case "792":
                flag = R.drawable.flag_turkey;
                break;
            case "795":
                flag = R.drawable.flag_turkmenistan;
                break;
            case "796":
                flag = R.drawable.flag_turks_and_caicos_islands;
                break;
            case "798":
                flag = R.drawable.flag_tuvalu;
                break;
            case "800":
                flag = R.drawable.flag_uganda;
                break;
            case "804":
                flag = R.drawable.flag_ukraine;
                break;
            case "818":
                flag = R.drawable.flag_egypt;
                break;
            case "826":
                flag = R.drawable.flag_united_kingdom;
                break;
            case "833":
                flag = R.drawable.flag_isleof_man;
                break;
            case "834":
                flag = R.drawable.flag_tanzania;
                break;
            // A String switch dispatches on the string's hashCode and then confirms with equals,
            // so lookup cost does not grow with position: "840" near the end is found as fast as
            // "004" near the start.
            case "840":
                flag = R.drawable.flag_united_states_of_america;
                break;
            case "850":
                flag = R.drawable.flag_us_virgin_islands;
                break;
            case "854":
                flag = R.drawable.flag_burkina_faso;
                break;
            case "858":
                flag = R.drawable.flag_uruguay;
                break;
            case "860":
                flag = R.drawable.flag_uzbekistan;
                break;
            case "862":
                flag = R.drawable.flag_venezuela;
                break;
            case "876":
                flag = R.drawable.flag_wallis_and_futuna;
                break;
            case "882":
                flag = R.drawable.flag_samoa;
                break;
            case "887":
                flag = R.drawable.flag_yemen;
                break;
            case "894":
                flag = R.drawable.flag_zambia;
                break;
            // Catches everything without a case: unlisted numeric codes, unpadded numbers,
            // uppercase or other letter codes, and two-letter codes other than "bm" and "gf".
            // Returning no_image rather than throwing lets callers show a placeholder without
            // checking the input first.
            default:
                flag = R.drawable.no_image;
        }

        // The result is an int resource ID from R.drawable, not a loaded image. Turning it into a
        // picture needs a Context or a view API that accepts drawable IDs, such as
        // ImageView.setImageResource.
        return flag;
    }
}
