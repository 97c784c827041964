/*
 * Maps two-letter region codes to country names and international dialling codes, using two static
 * tables that static initializers fill when the class is first loaded. countryInfo stores each
 * entry as a single "Name:+digits" string, and getCountryName and getDialCode split that string at
 * the plus sign. dialCodes stores only the bare digits and backs the reverse lookup in
 * isoForDialCode through findKeyByValue. The two tables are separate maps, so a region or code
 * changed in one must also be changed in the other for forward and reverse lookups to agree. Each
 * lookup method returns an empty string rather than null when nothing matches.
 */
package app.config;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Every member is static and the class keeps no per-instance state, so all callers share the same
 * two maps, which the static blocks fill before any method can run.
 */
public class CountryCallingCodes {

    // ISO code -> "Country name:+dial code"
    public static final HashMap<String, String> countryInfo;

    static {
        // The blank final field must be assigned exactly once, and this static block is where that
        // happens; reading it in a put before this line would not compile. Keys are kept in upper
        // case because both getters upper-case their argument before the lookup, so a lower-case
        // key added here could never be found. The name part must not contain a plus sign, since
        // the getters cut each value at that character.
        countryInfo = new HashMap<String, String>();
        countryInfo.put("AF", "Afghanistan:+93");
        countryInfo.put("AX", "Aland Islands:+358");
        countryInfo.put("AL", "Albania:+355");
        countryInfo.put("DZ", "Algeria:+213");
        // Multi-digit codes such as "+1684" are stored whole, so getDialCode returns "1684" as one
        // string and never separates it into a shared prefix and an area code.
        countryInfo.put("AS", "AmericanSamoa:+1684");
        countryInfo.put("AD", "Andorra:+376");
        countryInfo.put("AO", "Angola:+244");
        countryInfo.put("AI", "Anguilla:+1264");
        countryInfo.put("AQ", "Antarctica:+672");
        countryInfo.put("AG", "Antigua and Barbuda:+1268");
        countryInfo.put("AR", "Argentina:+54");
        countryInfo.put("AM", "Armenia:+374");
        countryInfo.put("AW", "Aruba:+297");
        countryInfo.put("AU", "Australia:+61");
        countryInfo.put("AT", "Austria:+43");
        countryInfo.put("AZ", "Azerbaijan:+994");
        countryInfo.put("BS", "Bahamas:+1242");
        countryInfo.put("BH", "Bahrain:+973");
        countryInfo.put("BD", "Bangladesh:+880");
        countryInfo.put("BB", "Barbados:+1246");
        countryInfo.put("BY", "Belarus:+375");
        countryInfo.put("BE", "Belgium:+32");
        countryInfo.put("BZ", "Belize:+501");
        countryInfo.put("BJ", "Benin:+229");
        countryInfo.put("BM", "Bermuda:+1441");
        countryInfo.put("BT", "Bhutan:+975");
        countryInfo.put("BO", "Bolivia, Plurinational State of Bolivia:+591");
        countryInfo.put("BQ", "Bonaire, Sint Eustatius and Saba:+599");
        countryInfo.put("BA", "Bosnia and Herzegovina:+387");
        countryInfo.put("BW", "Botswana:+267");
        countryInfo.put("BV", "Bouvet Island:+55");
        countryInfo.put("BR", "Brazil:+55");
        countryInfo.put("IO", "British Indian Ocean Territory:+246");
        countryInfo.put("BN", "Brunei Darussalam:+673");
        countryInfo.put("BG", "Bulgaria:+359");
        countryInfo.put("BF", "Burkina Faso:+226");
        countryInfo.put("BI", "Burundi:+257");
        countryInfo.put("KH", "Cambodia:+855");
        countryInfo.put("CM", "Cameroon:+237");
        // Canada and United States further down both carry "+1". Forward lookups are unaffected,
        // but the matching entries in dialCodes make the reverse lookup for "1" ambiguous.
        countryInfo.put("CA", "Canada:+1");
        countryInfo.put("CV", "Cape Verde:+238");
        countryInfo.put("KY", "Cayman Islands:+1345");
        countryInfo.put("CF", "Central African Republic:+236");
        countryInfo.put("TD", "Chad:+235");
        countryInfo.put("CL", "Chile:+56");
        countryInfo.put("CN", "China:+86");
        countryInfo.put("CX", "Christmas Island:+61");
        countryInfo.put("CC", "Cocos (Keeling) Islands:+61");
        countryInfo.put("CO", "Colombia:+57");
        countryInfo.put("KM", "Comoros:+269");
        countryInfo.put("CG", "Congo:+242");
        countryInfo.put("CD", "Congo, The Democratic Republic of Congo:+243");
        countryInfo.put("CK", "Cook Islands:+682");
        countryInfo.put("CR", "Costa Rica:+506");
        countryInfo.put("CI", "Cote d'Ivoire:+225");
        countryInfo.put("HR", "Croatia:+385");
        countryInfo.put("CU", "Cuba:+53");
        // This name holds a non-ASCII character, so the source must be compiled with the encoding
        // it was saved in for getCountryName to return the name intact.
        countryInfo.put("CW", "Curaçao:+5999");
        countryInfo.put("CY", "Cyprus:+357");
        countryInfo.put("CZ", "Czech Republic:+420");
        countryInfo.put("DK", "Denmark:+45");
        countryInfo.put("DJ", "Djibouti:+253");
        countryInfo.put("DM", "Dominica:+1767");
        countryInfo.put("DO", "Dominican Republic:+1849");
        countryInfo.put("EC", "Ecuador:+593");
        countryInfo.put("EG", "Egypt:+20");
        countryInfo.put("SV", "El Salvador:+503");
        countryInfo.put("GQ", "Equatorial Guinea:+240");
        countryInfo.put("ER", "Eritrea:+291");
        countryInfo.put("EE", "Estonia:+372");
        countryInfo.put("ET", "Ethiopia:+251");
        countryInfo.put("FK", "Falkland Islands (Malvinas):+500");
        countryInfo.put("FO", "Faroe Islands:+298");
        countryInfo.put("FJ", "Fiji:+679");
        countryInfo.put("FI", "Finland:+358");
        countryInfo.put("FR", "France:+33");
        countryInfo.put("GF", "French Guiana:+594");
        countryInfo.put("PF", "French Polynesia:+689");
        countryInfo.put("TF", "French Southern and Antarctic Lands:+262");
        countryInfo.put("GA", "Gabon:+241");
        countryInfo.put("GM", "Gambia:+220");
        countryInfo.put("GE", "Georgia:+995");
        countryInfo.put("DE", "Germany:+49");
        countryInfo.put("GH", "Ghana:+233");
        countryInfo.put("GI", "Gibraltar:+350");
        countryInfo.put("GR", "Greece:+30");
        countryInfo.put("GL", "Greenland:+299");
        countryInfo.put("GD", "Grenada:+1473");
        countryInfo.put("GP", "Guadeloupe:+590");
        countryInfo.put("GU", "Guam:+1671");
        countryInfo.put("GT", "Guatemala:+502");
        // Guernsey, Isle of Man, Jersey and United Kingdom all map to "+44", and Kazakhstan and
        // Russia both map to "+7". In isoForDialCode, any such shared code resolves to only one of
        // those regions.
        countryInfo.put("GG", "Guernsey:+44");
        countryInfo.put("GN", "Guinea:+224");
        countryInfo.put("GW", "Guinea-Bissau:+245");
        countryInfo.put("GY", "Guyana:+592");
        countryInfo.put("HT", "Haiti:+509");
        countryInfo.put("HM", "Heard Island and McDonald Islands:+672");
        countryInfo.put("VA", "Holy See (Vatican City State):+379");
        countryInfo.put("HN", "Honduras:+504");
        countryInfo.put("HK", "Hong Kong:+852");
        countryInfo.put("HU", "Hungary:+36");
        countryInfo.put("IS", "Iceland:+354");
        countryInfo.put("IN", "India:+91");
        countryInfo.put("ID", "Indonesia:+62");
        countryInfo.put("IR", "Iran, Islamic Republic of Persian Gulf:+98");
        countryInfo.put("IQ", "Iraq:+964");
        countryInfo.put("IE", "Ireland:+353");
        countryInfo.put("IM", "Isle of Man:+44");
        countryInfo.put("IL", "Israel:+972");
        countryInfo.put("IT", "Italy:+39");
        countryInfo.put("JM", "Jamaica:+1876");
        countryInfo.put("JP", "Japan:+81");
        countryInfo.put("JE", "Jersey:+44");
        countryInfo.put("JO", "Jordan:+962");
        countryInfo.put("KZ", "Kazakhstan:+7");
        countryInfo.put("KE", "Kenya:+254");
        countryInfo.put("KI", "Kiribati:+686");
        // Names may contain commas and apostrophes, which the getters leave alone. Only plus signs
        // and colons are treated specially, and getCountryName strips every colon from the name
        // part.
        countryInfo.put("KP", "Korea, Democratic People's Republic of Korea:+850");
        countryInfo.put("KR", "Korea, Republic of South Korea:+82");
        countryInfo.put("XK", "Kosovo, Republic of Kosovo:+383");
        countryInfo.put("KW", "Kuwait:+965");
        countryInfo.put("KG", "Kyrgyzstan:+996");
        countryInfo.put("LA", "Laos:+856");
        countryInfo.put("LV", "Latvia:+371");
        countryInfo.put("LB", "Lebanon:+961");
        countryInfo.put("LS", "Lesotho:+266");
        countryInfo.put("LR", "Liberia:+231");
        countryInfo.put("LY", "Libyan Arab Jamahiriya:+218");
        countryInfo.put("LI", "Liechtenstein:+423");
        countryInfo.put("LT", "Lithuania:+370");
        countryInfo.put("LU", "Luxembourg:+352");
        countryInfo.put("MO", "Macao:+853");
        countryInfo.put("MK", "Macedonia:+389");
        countryInfo.put("MG", "Madagascar:+261");
        countryInfo.put("MW", "Malawi:+265");
        countryInfo.put("MY", "Malaysia:+60");
        countryInfo.put("MV", "Maldives:+960");
        countryInfo.put("ML", "Mali:+223");
        countryInfo.put("MT", "Malta:+356");
        countryInfo.put("MH", "Marshall Islands:+692");
        countryInfo.put("MQ", "Martinique:+596");
        countryInfo.put("MR", "Mauritania:+222");
        countryInfo.put("MU", "Mauritius:+230");
        countryInfo.put("YT", "Mayotte:+262");
        countryInfo.put("MX", "Mexico:+52");
        countryInfo.put("FM", "Micronesia, Federated States of Micronesia:+691");
        countryInfo.put("MD", "Moldova:+373");
        countryInfo.put("MC", "Monaco:+377");
        countryInfo.put("MN", "Mongolia:+976");
        countryInfo.put("ME", "Montenegro:+382");
        countryInfo.put("MS", "Montserrat:+1664");
        countryInfo.put("MA", "Morocco:+212");
        countryInfo.put("MZ", "Mozambique:+258");
        countryInfo.put("MM", "Myanmar:+95");
        countryInfo.put("NA", "Namibia:+264");
        countryInfo.put("NR", "Nauru:+674");
        countryInfo.put("NP", "Nepal:+977");
        countryInfo.put("NL", "Netherlands:+31");
        // Netherlands Antilles and Bonaire share "+599", and several other groups share a code as
        // well, such as "+262", "+590" and "+672". Each of these is another case where the reverse
        // lookup can return only one region.
        countryInfo.put("AN", "Netherlands Antilles:+599");
        countryInfo.put("NC", "New Caledonia:+687");
        countryInfo.put("NZ", "New Zealand:+64");
        countryInfo.put("NI", "Nicaragua:+505");
        countryInfo.put("NE", "Niger:+227");
        countryInfo.put("NG", "Nigeria:+234");
        countryInfo.put("NU", "Niue:+683");
        countryInfo.put("NF", "Norfolk Island:+672");
        countryInfo.put("MP", "Northern Mariana Islands:+1670");
        countryInfo.put("NO", "Norway:+47");
        countryInfo.put("OM", "Oman:+968");
        countryInfo.put("PK", "Pakistan:+92");
        countryInfo.put("PW", "Palau:+680");
        countryInfo.put("PS", "Palestinian Territory, Occupied:+970");
        countryInfo.put("PA", "Panama:+507");
        countryInfo.put("PG", "Papua New Guinea:+675");
        countryInfo.put("PY", "Paraguay:+595");
        countryInfo.put("PE", "Peru:+51");
        countryInfo.put("PH", "Philippines:+63");
        countryInfo.put("PN", "Pitcairn:+870");
        countryInfo.put("PL", "Poland:+48");
        countryInfo.put("PT", "Portugal:+351");
        countryInfo.put("PR", "Puerto Rico:+1939");
        countryInfo.put("QA", "Qatar:+974");
        countryInfo.put("RO", "Romania:+40");
        countryInfo.put("RU", "Russia:+7");
        countryInfo.put("RW", "Rwanda:+250");
        countryInfo.put("RE", "Reunion:+262");
        countryInfo.put("BL", "Saint Barthelemy:+590");
        countryInfo.put("SH", "Saint Helena, Ascension and Tristan Da Cunha:+290");
        countryInfo.put("KN", "Saint Kitts and Nevis:+1869");
        countryInfo.put("LC", "Saint Lucia:+1758");
        countryInfo.put("MF", "Saint Martin:+590");
        countryInfo.put("PM", "Saint Pierre and Miquelon:+508");
        countryInfo.put("VC", "Saint Vincent and the Grenadines:+1784");
        countryInfo.put("WS", "Samoa:+685");
        countryInfo.put("SM", "San Marino:+378");
        countryInfo.put("ST", "Sao Tome and Principe:+239");
        countryInfo.put("SA", "Saudi Arabia:+966");
        countryInfo.put("SN", "Senegal:+221");
        countryInfo.put("RS", "Serbia:+381");
        countryInfo.put("SC", "Seychelles:+248");
        countryInfo.put("SL", "Sierra Leone:+232");
        countryInfo.put("SG", "Singapore:+65");
        countryInfo.put("SX", "Sint Maarten:+1721");
        countryInfo.put("SK", "Slovakia:+421");
        countryInfo.put("SI", "Slovenia:+386");
        countryInfo.put("SB", "Solomon Islands:+677");
        countryInfo.put("SO", "Somalia:+252");
        countryInfo.put("ZA", "South Africa:+27");
        countryInfo.put("SS", "South Sudan:+211");
        countryInfo.put("GS", "South Georgia and the South Sandwich Islands:+500");
        countryInfo.put("ES", "Spain:+34");
        countryInfo.put("LK", "Sri Lanka:+94");
        countryInfo.put("SD", "Sudan:+249");
        countryInfo.put("SR", "Suriname:+597");
        countryInfo.put("SJ", "Svalbard and Jan Mayen:+47");
        countryInfo.put("SZ", "Swaziland:+268");
        countryInfo.put("SE", "Sweden:+46");
        countryInfo.put("CH", "Switzerland:+41");
        countryInfo.put("SY", "Syrian Arab Republic:+963");
        countryInfo.put("TW", "Taiwan:+886");
        countryInfo.put("TJ", "Tajikistan:+992");
        countryInfo.put("TZ", "Tanzania, United Republic of Tanzania:+255");
        countryInfo.put("TH", "Thailand:+66");
        countryInfo.put("TL", "Timor-Leste:+670");
        countryInfo.put("TG", "Togo:+228");
        countryInfo.put("TK", "Tokelau:+690");
        countryInfo.put("TO", "Tonga:+676");
        countryInfo.put("TT", "Trinidad and Tobago:+1868");
        countryInfo.put("TN", "Tunisia:+216");
        countryInfo.put("TR", "Turkey:+90");
        countryInfo.put("TM", "Turkmenistan:+993");
        countryInfo.put("TC", "Turks and Caicos Islands:+1649");
        countryInfo.put("TV", "Tuvalu:+688");
        countryInfo.put("UG", "Uganda:+256");
        countryInfo.put("UA", "Ukraine:+380");
        countryInfo.put("AE", "United Arab Emirates:+971");
        countryInfo.put("GB", "United Kingdom:+44");
        countryInfo.put("US", "United States:+1");
        countryInfo.put("UM", "United States Minor Outlying Islands:+1581");
        countryInfo.put("UY", "Uruguay:+598");
        countryInfo.put("UZ", "Uzbekistan:+998");
        countryInfo.put("VU", "Vanuatu:+678");
        countryInfo.put("VE", "Venezuela, Bolivarian Republic of Venezuela:+58");
        countryInfo.put("VN", "Vietnam:+84");
        countryInfo.put("VG", "Virgin Islands, British:+1284");
        countryInfo.put("VI", "Virgin Islands, U.S.:+1340");
        countryInfo.put("WF", "Wallis and Futuna:+681");
        countryInfo.put("EH", "Western Sahara:+212");
        countryInfo.put("YE", "Yemen:+967");
        countryInfo.put("ZM", "Zambia:+260");
        countryInfo.put("ZW", "Zimbabwe:+263");
    }

    /**
     * Static initializers run in source order, so this inline assignment happens before the block
     * below fills the map. Both tables therefore exist before any static method can be called.
     */
    public static final HashMap<String, String> dialCodes = new HashMap<String, String>();

    static {
        // Values are digit strings without the plus sign, which is also the form getDialCode
        // returns, so a code obtained from getDialCode can be passed straight to isoForDialCode.
        // Several values repeat, for example "1", "7", "44", "61", "262", "590", "599" and "672".
        dialCodes.put("AF", "93");
        dialCodes.put("AX", "358");
        dialCodes.put("AL", "355");
        dialCodes.put("DZ", "213");
        dialCodes.put("AS", "1684");
        dialCodes.put("AD", "376");
        dialCodes.put("AO", "244");
        dialCodes.put("AI", "1264");
        dialCodes.put("AQ", "672");
        dialCodes.put("AG", "1268");
        dialCodes.put("AR", "54");
        dialCodes.put("AM", "374");
        dialCodes.put("AW", "297");
        dialCodes.put("AU", "61");
        dialCodes.put("AT", "43");
        dialCodes.put("AZ", "994");
        dialCodes.put("BS", "1242");
        dialCodes.put("BH", "973");
        dialCodes.put("BD", "880");
        dialCodes.put("BB", "1246");
        dialCodes.put("BY", "375");
        dialCodes.put("BE", "32");
        dialCodes.put("BZ", "501");
        dialCodes.put("BJ", "229");
        dialCodes.put("BM", "1441");
        dialCodes.put("BT", "975");
        dialCodes.put("BO", "591");
        dialCodes.put("BQ", "599");
        dialCodes.put("BA", "387");
        dialCodes.put("BW", "267");
        dialCodes.put("BV", "55");
        dialCodes.put("BR", "55");
        dialCodes.put("IO", "246");
        dialCodes.put("BN", "673");
        dialCodes.put("BG", "359");
        dialCodes.put("BF", "226");
        dialCodes.put("BI", "257");
        dialCodes.put("KH", "855");
        dialCodes.put("CM", "237");
        dialCodes.put("CA", "1");
        dialCodes.put("CV", "238");
        dialCodes.put("KY", "1345");
        dialCodes.put("CF", "236");
        dialCodes.put("TD", "235");
        dialCodes.put("CL", "56");
        dialCodes.put("CN", "86");
        dialCodes.put("CX", "61");
        dialCodes.put("CC", "61");
        dialCodes.put("CO", "57");
        dialCodes.put("KM", "269");
        dialCodes.put("CG", "242");
        dialCodes.put("CD", "243");
        dialCodes.put("CK", "682");
        dialCodes.put("CR", "506");
        dialCodes.put("CI", "225");
        dialCodes.put("HR", "385");
        dialCodes.put("CU", "53");
        dialCodes.put("CW", "5999");
        dialCodes.put("CY", "357");
        dialCodes.put("CZ", "420");
        dialCodes.put("DK", "45");
        dialCodes.put("DJ", "253");
        dialCodes.put("DM", "1767");
        dialCodes.put("DO", "1849");
        dialCodes.put("EC", "593");
        dialCodes.put("EG", "20");
        dialCodes.put("SV", "503");
        dialCodes.put("GQ", "240");
        dialCodes.put("ER", "291");
        dialCodes.put("EE", "372");
        dialCodes.put("ET", "251");
        dialCodes.put("FK", "500");
        dialCodes.put("FO", "298");
        dialCodes.put("FJ", "679");
        dialCodes.put("FI", "358");
        dialCodes.put("FR", "33");
        dialCodes.put("GF", "594");
        dialCodes.put("PF", "689");
        dialCodes.put("TF", "262");
        dialCodes.put("GA", "241");
        dialCodes.put("GM", "220");
        dialCodes.put("GE", "995");
        dialCodes.put("DE", "49");
        dialCodes.put("GH", "233");
        dialCodes.put("GI", "350");
        dialCodes.put("GR", "30");
        dialCodes.put("GL", "299");
        dialCodes.put("GD", "1473");
        dialCodes.put("GP", "590");
        dialCodes.put("GU", "1671");
        dialCodes.put("GT", "502");
        dialCodes.put("GG", "44");
        dialCodes.put("GN", "224");
        dialCodes.put("GW", "245");
        dialCodes.put("GY", "592");
        dialCodes.put("HT", "509");
        dialCodes.put("HM", "672");
        dialCodes.put("VA", "379");
        dialCodes.put("HN", "504");
        dialCodes.put("HK", "852");
        dialCodes.put("HU", "36");
        dialCodes.put("IS", "354");
        dialCodes.put("IN", "91");
        dialCodes.put("ID", "62");
        dialCodes.put("IR", "98");
        dialCodes.put("IQ", "964");
        dialCodes.put("IE", "353");
        dialCodes.put("IM", "44");
        dialCodes.put("IL", "972");
        dialCodes.put("IT", "39");
        dialCodes.put("JM", "1876");
        dialCodes.put("JP", "81");
        dialCodes.put("JE", "44");
        dialCodes.put("JO", "962");
        dialCodes.put("KZ", "7");
        dialCodes.put("KE", "254");
        dialCodes.put("KI", "686");
        dialCodes.put("KP", "850");
        dialCodes.put("KR", "82");
        dialCodes.put("XK", "383");
        dialCodes.put("KW", "965");
        dialCodes.put("KG", "996");
        dialCodes.put("LA", "856");
        dialCodes.put("LV", "371");
        dialCodes.put("LB", "961");
        dialCodes.put("LS", "266");
        dialCodes.put("LR", "231");
        dialCodes.put("LY", "218");
        dialCodes.put("LI", "423");
        dialCodes.put("LT", "370");
        dialCodes.put("LU", "352");
        dialCodes.put("MO", "853");
        dialCodes.put("MK", "389");
        dialCodes.put("MG", "261");
        dialCodes.put("MW", "265");
        dialCodes.put("MY", "60");
        dialCodes.put("MV", "960");
        dialCodes.put("ML", "223");
        dialCodes.put("MT", "356");
        dialCodes.put("MH", "692");
        dialCodes.put("MQ", "596");
        dialCodes.put("MR", "222");
        dialCodes.put("MU", "230");
        dialCodes.put("YT", "262");
        dialCodes.put("MX", "52");
        dialCodes.put("FM", "691");
        dialCodes.put("MD", "373");
        dialCodes.put("MC", "377");
        dialCodes.put("MN", "976");
        dialCodes.put("ME", "382");
        dialCodes.put("MS", "1664");
        dialCodes.put("MA", "212");
        dialCodes.put("MZ", "258");
        dialCodes.put("MM", "95");
        dialCodes.put("NA", "264");
        dialCodes.put("NR", "674");
        dialCodes.put("NP", "977");
        dialCodes.put("NL", "31");
        dialCodes.put("AN", "599");
        dialCodes.put("NC", "687");
        dialCodes.put("NZ", "64");
        dialCodes.put("NI", "505");
        dialCodes.put("NE", "227");
        dialCodes.put("NG", "234");
        dialCodes.put("NU", "683");
        dialCodes.put("NF", "672");
        dialCodes.put("MP", "1670");
        dialCodes.put("NO", "47");
        dialCodes.put("OM", "968");
        dialCodes.put("PK", "92");
        dialCodes.put("PW", "680");
        dialCodes.put("PS", "970");
        dialCodes.put("PA", "507");
        dialCodes.put("PG", "675");
        dialCodes.put("PY", "595");
        dialCodes.put("PE", "51");
        dialCodes.put("PH", "63");
        dialCodes.put("PN", "870");
        dialCodes.put("PL", "48");
        dialCodes.put("PT", "351");
        dialCodes.put("PR", "1939");
        dialCodes.put("QA", "974");
        dialCodes.put("RO", "40");
        dialCodes.put("RU", "7");
        dialCodes.put("RW", "250");
        dialCodes.put("RE", "262");
        dialCodes.put("BL", "590");
        dialCodes.put("SH", "290");
        dialCodes.put("KN", "1869");
        dialCodes.put("LC", "1758");
        dialCodes.put("MF", "590");
        dialCodes.put("PM", "508");
        dialCodes.put("VC", "1784");
        dialCodes.put("WS", "685");
        dialCodes.put("SM", "378");
        dialCodes.put("ST", "239");
        dialCodes.put("SA", "966");
        dialCodes.put("SN", "221");
        dialCodes.put("RS", "381");
        dialCodes.put("SC", "248");
        dialCodes.put("SL", "232");
        dialCodes.put("SG", "65");
        dialCodes.put("SX", "1721");
        dialCodes.put("SK", "421");
        dialCodes.put("SI", "386");
        dialCodes.put("SB", "677");
        dialCodes.put("SO", "252");
        dialCodes.put("ZA", "27");
        dialCodes.put("SS", "211");
        dialCodes.put("GS", "500");
        dialCodes.put("ES", "34");
        dialCodes.put("LK", "94");
        dialCodes.put("SD", "249");
        dialCodes.put("SR", "597");
        dialCodes.put("SJ", "47");
        dialCodes.put("SZ", "268");
        dialCodes.put("SE", "46");
        dialCodes.put("CH", "41");
        dialCodes.put("SY", "963");
        dialCodes.put("TW", "886");
        dialCodes.put("TJ", "992");
        dialCodes.put("TZ", "255");
        dialCodes.put("TH", "66");
        dialCodes.put("TL", "670");
        dialCodes.put("TG", "228");
        dialCodes.put("TK", "690");
        dialCodes.put("TO", "676");
        dialCodes.put("TT", "1868");
        dialCodes.put("TN", "216");
        dialCodes.put("TR", "90");
        dialCodes.put("TM", "993");
        dialCodes.put("TC", "1649");
        dialCodes.put("TV", "688");
        dialCodes.put("UG", "256");
        dialCodes.put("UA", "380");
        dialCodes.put("AE", "971");
        dialCodes.put("GB", "44");
        dialCodes.put("US", "1");
        dialCodes.put("UM", "1581");
        dialCodes.put("UY", "598");
        dialCodes.put("UZ", "998");
        dialCodes.put("VU", "678");
        dialCodes.put("VE", "58");
        dialCodes.put("VN", "84");
        dialCodes.put("VG", "1284");
        dialCodes.put("VI", "1340");
        dialCodes.put("WF", "681");
        dialCodes.put("EH", "212");
        dialCodes.put("YE", "967");
        dialCodes.put("ZM", "260");
        dialCodes.put("ZW", "263");
    }

    /**
     * Does a reverse lookup from a digit string such as "93" to a region code such as "AF".
     * Matching uses String equality on the whole value, so "+93" or " 93" match nothing and give
     * "". When several regions share a code, the one returned is the first that HashMap iteration
     * reaches, and that order does not follow the insertion order above. For example, "1" may give
     * either "US" or "CA".
     */
    public static String isoForDialCode(String dialCode) {
        // Starting from "" rather than null means that null input, empty input and an unmatched
        // code all return the empty string, so callers need only test isEmpty.
        String iso = "";
        if (dialCode != null && !dialCode.isEmpty()) {
            Object key = findKeyByValue(dialCodes, dialCode);
            // findKeyByValue returns null when no value matches. All keys of dialCodes are
            // Strings, so a found key is cast and returned unchanged.
            if (key != null && key instanceof String) {
                iso = (String) key;
            }
        }
        return iso;
    }

    /**
     * The lookup ignores case because the region code is upper-cased before the map is read.
     * Worked example: "de" becomes "DE", whose value "Germany:+49" splits at '+' into "Germany:"
     * and "49". The colon is then removed from the first piece and "Germany" is returned. Null, an
     * unknown code and a value without a plus sign all give "".
     */
    public static String getCountryName(String iso) {
        if ((iso != null) && (countryInfo.containsKey(iso.toUpperCase()))) {
            String info = countryInfo.get(iso.toUpperCase());
            // The pattern is the regex \+, a literal plus sign. A bare "+" is a quantifier with
            // nothing to repeat and would make split throw PatternSyntaxException.
            String[] arr = info.split("\\" + "+");
            // Requiring at least two pieces means a value with no plus sign is treated as missing,
            // instead of returning the whole string as a name.
            if (arr.length > 1) {
                // replace removes every colon in the piece, not just the separator, so a colon
                // inside a name would also disappear from the result.
                return arr[0].replace(":", "");
            }
        }
        return "";
    }

    /**
     * Returns the digits after the plus sign, without the sign itself. For example, "us" becomes
     * "US", "United States:+1" splits into "United States:" and "1", and "1" is returned. Null or
     * an unknown code gives "", and so does a value with no plus sign.
     */
    public static String getDialCode(String iso) {
        if ((iso != null) && (countryInfo.containsKey(iso.toUpperCase()))) {
            String info = countryInfo.get(iso.toUpperCase());
            String[] arr = info.split("\\" + "+");
            if (arr.length > 1) {
                // Only index 1 is read, so if a value ever held a second plus sign, just the text
                // between the first and second signs would be returned.
                return arr[1];
            }
        }
        return "";
    }

    /**
     * Walks every key of the map and compares each stored value with the argument using equals,
     * returning the first key whose value matches, or null if none does. The work grows with the
     * size of the map because the map is indexed by key, not by value. The walk follows HashMap's
     * internal order, and that order decides which key wins when values repeat.
     */
    private static Object findKeyByValue(HashMap hashMap, Object value) {
        Iterator keys = hashMap.keySet().iterator();
        while (keys.hasNext()) {
            Object key = keys.next();
            // equals is called on the stored value with the argument passed in, so a null argument
            // matches nothing and the method returns null after checking every key.
            if (hashMap.get(key).equals(value)) {
                return key;
            }
        }
        return null;
    }

}
