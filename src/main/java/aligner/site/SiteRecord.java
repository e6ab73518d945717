/*
 * Holds one survey entry as a fixed list of 51 fields addressed by index. Each field carries label
 * and hint resources, a keyboard input type, an optional numeric range and a string value. A
 * record can start empty, from a name, from another record's setup fields, or from an array of
 * stored strings. The array constructor normalises some indices: it rounds numbers, turns
 * coordinates into six-place decimal degrees and prefixes the check value. The stored values feed
 * a display row, an export row and a check against field 42. The two counters are static, so every
 * record's constructor and countFilledFields call read and write the same pair.
 */
package aligner.site;

import android.content.Context;
import android.text.InputType;

import app.report.AppUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garnetro.smartaligner.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SiteRecord extends Survey {
    /**
     * Position i always holds the Field whose id is i, because initFields adds ids 0 to 50 in
     * order; every method reaches values by these fixed positions.
     */
    public List<Field> fields;

    /**
     * Shared by all records: any constructor zeroes both through initFields, and countFilledFields
     * overwrites them.
     */
    private static int countLow;
    private static int countHigh;

    /**
     * The order of the display row. Entry 30 expands to three cells and 31 is skipped, so these 12
     * entries fill 13 cells and the trailing "A" makes 14, the size getDisplayValues allocates.
     */
    private static final int[] outputOrder =
            {1, 2, 3, 18, 19, 24, 26, 30, 31, 22, 20, 23};
    /**
     * Values of 9000 and up are not field positions: 9001 adds no cell and 9002 becomes a label
     * derived from field 33. Entry 30 gives three cells, while 31 and 9001 give none, so the 17
     * entries fill 17 cells and the trailer makes the 18 that getExportValues allocates.
     */
    private static final int[] exportOrder =
            {1, 2, 11, 13, 4, 20, 22, 8, 23, 30, 31, 9001, 24, 26, 9002, 18, 19};
    /**
     * The setup fields the copy constructor carries over besides the name at position 1;
     * everything from 18 up starts empty in the copy.
     */
    public static final int[] copyIndices = {2, 3, 4, 5, 6, 7, 8, 9,
            10, 11, 12, 13, 14, 15, 16, 17};
    public static final int[] tagIndices = {18, 19, 20, 21, 22, 23, 24, 26, 28, 33, 50};

    /**
     * Chooses one of three labels by whether the code appears in the first or the second case
     * list. For example, 12 gives "<1m" and 6 gives "<1.5m". Any code not listed gives "<2m", and
     * that includes the 0 that getExportValues passes when field 33 does not parse.
     */
    private String distanceLabel(int distance) {
        String label;
        switch (distance) {
            case 94:
            case 100:
            case 98:
            case 79:
            case 88:
            case 68:
            case 70:
            case 52:
            case 66:
            case 76:
            case 45:
            case 77:
            case 83:
            case 89:
            case 42:
            case 86:
            case 92:
            case 20:
            case 58:
            case 53:
            case 54:
            case 60:
            case 61:
            case 48:
            case 12:
            case 85:
            case 91:
            case 29:
            case 64:
            case 37:
            case 43:
            case 21:
            case 82:
            case 62:
            case 44:
            case 28:
            case 27:
            case 36:
                label = "<1m";
                break;

            case 34:
            case 74:
            case 65:
            case 31:
            case 15:
            case 80:
            case 71:
            case 46:
            case 59:
            case 47:
            case 30:
            case 40:
            case 38:
            case 22:
            case 50:
            case 56:
            case 18:
            case 6:
                label = "<1.5m";
                break;

            default:
                label = "<2m";
                break;
        }
        return label;
    }

    public SiteRecord() {
        initFields();
    }

    /**
     * The name lives at position 1, where getName and setName read and write it.
     */
    public SiteRecord(String name) {
        initFields();
        fields.get(1).value = name;
    }

    /**
     * Values go to fields by position. Entries past position 50 are skipped, and a shorter array
     * leaves the remaining fields as "". For the specially handled positions an empty string keeps
     * the "" default.
     */
    public SiteRecord(String[] values) {
        initFields();
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            if (i >= fields.size()) { continue; }
            switch (i) {
                case 28:
                    if (!value.isEmpty()) {
                        // The value is parsed as a double and truncated toward zero by intValue,
                        // so "152.7" is stored as "152" and "-3.9" as "-3".
                        Integer iv = AppUtils.parseDoubleOrNull(value).intValue();
                        fields.get(i).value = String.format(Locale.US, "%d", iv);
                    }
                    break;

                // format to 1 decimal place
                case 20:
                case 22: case 23:
                    if (!value.isEmpty()) {
                        Double dv = AppUtils.parseDoubleOrNull(value);
                        fields.get(i).value = AppUtils.formatWithPattern("%.1f", dv);
                    }
                    break;

                // format coordinates to 6 decimal degrees
                case 24: case 26:
                    if (!value.isEmpty()) {
                        // Matches digits, a dot, digits and at most one more character, so both
                        // "40.712776" and "40.712776N" take this branch. A leading minus sign
                        // fails the match and falls to the degrees-minutes-seconds branch.
                        if (value.matches("\\d+[\\.]\\d+.{0,1}")) {
                            try {
                                // NumberFormat.parse reads the leading number and ignores the
                                // rest, so "40.712776N" yields 40.712776 and is stored as
                                // "40.712776".
                                Double dbl = NumberFormat.getInstance(Locale.US).parse(value).doubleValue();
                                fields.get(i).value = String.format(Locale.US, "%.6f", dbl);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().log("Problem Reading [" + value + "] " + e.toString());
                            }
                        } else {
                            try {
                                // Expects degrees, a degree sign, minutes, an apostrophe, then
                                // seconds followed by one trailing character, which substring
                                // drops. For example, 40° 42' 45.99" gives (45.99 / 60 + 42) / 60
                                // + 40 = 40.712775. No sign is applied here, because hemisphere is
                                // kept in fields 25 and 27. Any parse failure is logged with the
                                // raw text, and the field stays "".
                                String[] spherics = value.split("\\s*°\\s*");
                                Integer degrees = Integer.parseInt(spherics[0]);
                                String[] spherics2 = spherics[1].split("\\s*'\\s*");
                                Integer minutes = Integer.parseInt(spherics2[0]);
                                String seconds = spherics2[1].substring(0, spherics2[1].length() - 1);
                                Double secs = Double.parseDouble(seconds);
                                Double decimalDegrees = secs / 60 + minutes;
                                decimalDegrees = decimalDegrees / 60 + degrees;
                                fields.get(i).value = String.format(Locale.US, "%.6f", decimalDegrees);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().log("Problem Reading, assumed DMS [" + value + "] " + e.toString());
                            }
                        }
                    }
                    break;

                // store hex values with a 0x prefix
                case 42:
                    if (!value.isEmpty()) {
                        // The value ends up with exactly one "0x", so "1a2b3c4d" becomes
                        // "0x1a2b3c4d", which matches the form of the hash that checkCrc compares
                        // against.
                        if (value.startsWith("0x")) { fields.get(i).value = value; }
                        else { fields.get(i).value = "0x" + value; }
                    }
                    break;

                case 43:
                    if (!value.isEmpty()) { fields.get(i).value = value; }
                    break;

                default:
                    // All other positions are stored exactly as given.
                    fields.get(i).value = value;
                    break;
            }
        }
    }

    /**
     * Only the name and fields 2 to 17 are copied. The new record starts with the same setup,
     * while measurements, position, time and check value are left as "".
     */
    public SiteRecord(SiteRecord source) {
        initFields();
        fields.get(1).value = source.fields.get(1).value;
        for (int i : SiteRecord.copyIndices) {
            fields.get(i).value = source.fields.get(i).value;
        }
    }

    /**
     * Rebuilds the list from scratch, so a second call discards every value, and it also zeroes
     * the shared counters for all records. Fields given a range pass min and max: target azimuth 0
     * to 360, tilts, rolls and electrical tilt -90 to 90, and mount type 0 to 3. All others keep
     * -1 for both.
     */
    private void initFields() {
        countHigh = 0;
        countLow  = 0;
        fields = new ArrayList();
        fields.add(new Field( 0, -1, -1, -1));
        fields.add(new Field( 1, -1, -1, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        fields.add(new Field( 2, R.string.sector, R.string.sector_hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        fields.add(new Field( 3, R.string.position, R.string.position_hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        fields.add(new Field( 4, R.string.target_azimuth, R.string.target_azimuth_hint,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,0, 360));
        fields.add(new Field( 5, R.string.azimuth_tolerance, R.string.not_available, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL));
        fields.add(new Field( 6, R.string.target_mechanical_tilt, R.string.mechanical_tilt_hint,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                -90, 90));
        fields.add(new Field( 7, R.string.target_mechanical_roll, R.string.mechanical_roll_hint,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                -90, 90));
        fields.add(new Field( 8, R.string.electrical_tilt, R.string.electrical_tilt_hint,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                -90, 90));
        fields.add(new Field( 9, R.string.carrier, R.string.carrier_hint, InputType.TYPE_CLASS_TEXT));
        fields.add(new Field(10, R.string.contractor, R.string.contractor_hint, InputType.TYPE_CLASS_TEXT));
        fields.add(new Field(11, R.string.antenna_type, R.string.antenna_type_hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        fields.add(new Field(12, R.string.ant_serial_number, R.string.ant_serial_number_hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        fields.add(new Field(13, R.string.user_input_1, R.string.user_input_hint, InputType.TYPE_CLASS_TEXT));
        fields.add(new Field(14, R.string.user_input_2, R.string.user_input_hint, InputType.TYPE_CLASS_TEXT));
        fields.add(new Field(15, R.string.user_input_3, R.string.user_input_hint, InputType.TYPE_CLASS_TEXT));
        fields.add(new Field(16, R.string.user_input_4, R.string.user_input_hint, InputType.TYPE_CLASS_TEXT));
        fields.add(new Field(17, R.string.user_input_5, R.string.user_input_hint, InputType.TYPE_CLASS_TEXT));
        fields.add(new Field(18, R.string.date, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(19, R.string.time, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(20, R.string.measured_azimuth, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(21, R.string.azimuth_type, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(22, R.string.measured_mechanical_tilt, R.string.mechanical_tilt_hint,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
                -90, 90));
        fields.add(new Field(23, R.string.measured_mechanical_roll, R.string.mechanical_roll_hint,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
                -90, 90));
        fields.add(new Field(24, R.string.latitude, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(25, -1, -1, InputType.TYPE_CLASS_TEXT));
        fields.add(new Field(26, R.string.longitude, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(27, -1, -1, InputType.TYPE_CLASS_TEXT));
        fields.add(new Field(28, R.string.elevation, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(29, -1, -1, InputType.TYPE_CLASS_TEXT));
        fields.add(new Field(30, R.string.agl_height_field, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(31, -1, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(32, -1, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(33, R.string.gps_int_field, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(34, -1, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(35, -1, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(36, -1, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(37, -1, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(38, -1, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(39, -1, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(40, -1, -1, InputType.TYPE_CLASS_TEXT));
        fields.add(new Field(41, -1, -1, InputType.TYPE_CLASS_TEXT));
        fields.add(new Field(42, -1, -1, InputType.TYPE_CLASS_TEXT));
        fields.add(new Field(43, -1, -1, InputType.TYPE_CLASS_TEXT));
        fields.add(new Field(44, -1, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(45, -1, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(46, -1, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(47, -1, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(48, -1, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(49, -1, -1, InputType.TYPE_CLASS_NUMBER));
        fields.add(new Field(50, R.string.mount_type, -1, InputType.TYPE_CLASS_NUMBER, 0, 3));
    }

    /**
     * Returns 0 for an empty value, 256 for a value starting with "map_" and 1 for any other
     * value. A sum of these therefore counts map entries in its high byte and other filled fields
     * in its low byte.
     */
    private int mapFlag(int index) {
        Field field = fields.get(index);
        if (field != null && !field.value.isEmpty()) {
            return field.value.startsWith("map_") ? 256 : 1;
        }
        return 0;
    }

    /**
     * Returns true when latitude, longitude, elevation, azimuth, tilt, roll and the stored check
     * value are all empty, as in a record that was never measured. Otherwise it hashes nine values
     * in a fixed order: latitude, its hemisphere, longitude, its hemisphere, elevation, azimuth,
     * field 21, tilt and roll. It compares "0x" plus that hash with field 42, ignoring case, so
     * changing any of the nine makes the check fail.
     */
    public boolean checkCrc() {
        String lat = fields.get(24).value;
        String lon = fields.get(26).value;
        String elev = fields.get(28).value;
        String az = fields.get(20).value;
        String tilt = fields.get(22).value;
        String roll = fields.get(23).value;
        String crc = fields.get(42).value;

        if (lat.isEmpty() && lon.isEmpty() && elev.isEmpty() && az.isEmpty() && tilt.isEmpty() && roll.isEmpty() && crc.isEmpty()) {
            return true;
        }
        String computed = "0x" + AppUtils.computeCrc32Hash(
                fields.get(24).value,
                fields.get(25).value,
                fields.get(26).value,
                fields.get(27).value,
                fields.get(28).value,
                fields.get(20).value,
                fields.get(21).value,
                fields.get(22).value,
                fields.get(23).value
        );
        String.format(Locale.US, "CRC: %s org: %s", computed, crc);
        return (computed.equalsIgnoreCase(crc));
    }

    /**
     * Both counts describe the most recent countFilledFields call on any record, and they read 0
     * if any record has been constructed since that call.
     */
    public int getCountHigh() {
        return countHigh;
    }

    public int getCountLow() {
        return countLow;
    }

    public String getName() {
        return fields.get(1).value;
    }

    public void setName(String name) {
        fields.get(1).value = name;
    }

    /**
     * Copies values in list order into one slot per field position, so passing the result to the
     * array constructor rebuilds the record, normalising it again.
     */
    public String[] getAllValues() {
        String[] values = new String[51];
        int count = 0;
        Iterator iter = fields.iterator();
        while (iter.hasNext()) {
            Field field = (Field) iter.next();
            values[count++] = field.value;
        }
        return values;
    }


    /**
     * Builds a 14-cell row in outputOrder. The date is reformatted month-day-year, tilt is
     * negated, and coordinates are signed by hemisphere. The height expands to three cells, and
     * the row ends with "A". Null or empty values become "".
     */
    public String[] getDisplayValues(Context context) {
        String[] values = new String[14];
        int count = 0;
        for (int  i = 0; i < outputOrder.length; i++) {
            int fieldIndex = outputOrder[i];
            String value = fields.get(fieldIndex).value;

            switch (fieldIndex) {
                case 18:
                    value = AppUtils.formatDateMdy(value);
                    break;

                case 22:
                    if (value != null && !value.isEmpty()) {
                        Double tilt = AppUtils.parseDoubleOrNull(value);
                        if (tilt != null) {
                            // Displayed with its sign flipped, so a stored 2.5 is shown as the
                            // formatted -2.5.
                            value = AppUtils.formatDecimalDegreesOneDecimal(-tilt);
                        }
                    } else {
                        value = "";
                    }
                    break;

                case 24: case 26:
                    if (value != null && !value.isEmpty()) {
                        Double pos = AppUtils.parseDoubleOrNull(value);
                        // Fields 25 and 27 hold the hemisphere for 24 and 26. South or west,
                        // compared ignoring case against the localised strings, negates the value,
                        // so 33.5 with south becomes -33.5.
                        String dir = fieldIndex == 24 ? fields.get(25).value : fields.get(27).value;
                        if (pos != null) {
                            if (dir.equalsIgnoreCase(context.getResources().getString(R.string.direction_south)) ||
                                    dir.equalsIgnoreCase(context.getResources().getString(R.string.direction_west))) {
                                pos = -pos;
                            }
                        }
                        value = AppUtils.formatDecimalDegrees(pos);
                    } else {
                        value = "";
                    }
                    break;

                case 30:
                    // With a height above ground the three cells are the height, field 31 and the
                    // AGL label. Otherwise they are elevation 28, field 29 and the AMSL label,
                    // written even when the elevation is empty.
                    if (value != null && !value.isEmpty()) {
                        values[count++] = value;
                        values[count++] = fields.get(31).value;
                        value = context.getResources().getString(R.string.elev_type_agl);
                    } else {
                        values[count++] = fields.get(28).value;
                        values[count++] = fields.get(29).value;
                        value = context.getResources().getString(R.string.elev_type_amsl);
                    }
                    break;

                case 31:
                    // Field 31 was already written beside 30, and continue also skips the store at
                    // the end of the loop.
                    continue;

                default:
                    if (value == null || value.isEmpty()) {value = "";}
                    break;
            }
            values[count++] = value;
        }
        // The 14th and last cell of the row.
        values[count++]= "A";
        return values;
    }

    /**
     * Entry 30 writes three slots (height, unit, reference), empty when there is no height, so
     * the row has one cell for each of the header's 18 columns.
     */
    public String[] getExportValues(Context context) {
        String[] values = new String[18];
        int count = 0;
        for (int i = 0; i < exportOrder.length; i++) {
            int fieldIndex = exportOrder[i];
            // Values of 9000 and up are not list positions, so they start as "" and their case
            // supplies any content.
            String value = fieldIndex < 9000 ? fields.get(fieldIndex).value : "";
            switch (fieldIndex) {
                case 18:
                    value = AppUtils.formatDateDmy(value);
                    break;

                case 8:
                case 22:
                    if (value != null && !value.isEmpty()) {
                        Double tilt = AppUtils.parseDoubleOrNull(value);
                        // Electrical tilt 8 and measured tilt 22 are both exported with their sign
                        // flipped. A value that does not parse is exported unchanged.
                        value = tilt == null ? value : AppUtils.formatDecimalDegreesOneDecimal(-tilt);
                    } else {
                        value = "";
                    }
                    break;

                case 30:
                    if (value != null && !value.isEmpty()) {
                        values[count++] = value;
                        values[count++] = fields.get(31).value;
                        value = context.getResources().getString(R.string.elev_type_agl);
                    } else {
                        // With no height the row falls back to elevation, and with neither it
                        // writes three empty cells. Either way, the cells after this one stay in
                        // their columns.
                        value = fields.get(28).value;
                        if (value != null && !value.isEmpty()) {
                            values[count++] = value;
                            values[count++] = fields.get(29).value;
                            value = context.getResources().getString(R.string.elev_type_amsl);
                        } else {
                            values[count++] = "";
                            values[count++] = "";
                            value = "";
                        }
                    }
                    break;

                case 9001: case 31:
                    // Neither entry produces a cell: 31 is written with 30, and 9001 is left out
                    // of the row.
                    continue;

                case 24: case 26:
                    if (value != null && !value.isEmpty()) {
                        Double pos = AppUtils.parseDoubleOrNull(value);
                        String dir = fieldIndex == 24 ? fields.get(25).value : fields.get(27).value;
                        if (pos != null) {
                            if (dir.equalsIgnoreCase(context.getResources().getString(R.string.direction_south)) ||
                                    dir.equalsIgnoreCase(context.getResources().getString(R.string.direction_west))) {
                                pos = -pos;
                            }
                        }
                        value =  AppUtils.formatDecimalDegrees(pos);
                    } else {
                        value = "";
                    }
                    break;

                case 9002:
                    String intCode = fields.get(33).value;
                    // For example, "6" exports as "<1.5m". A non-numeric code leaves dist at 0,
                    // which gives "<2m", and an empty field gives an empty cell.
                    if (intCode != null && !intCode.isEmpty()) {
                        int dist = 0;
                        try {
                            dist = Integer.parseInt(intCode);
                        } catch (NumberFormatException e) { }
                        value = distanceLabel(dist);
                    } else { value = "";}
                    break;

                default:
                    if (value == null || value.isEmpty()) {value = "";}
                    break;
            }
            values[count++] = value;
        }
        // The 18th cell, a fixed application label.
        values[count++] = "Smart Aligner";
        return values;
    }

    /**
     * Sums mapFlag over fields 34 to 37 and 44 to 49. With ten fields, the low byte is at most 10
     * and never carries into the high byte. For example, three "map_" values and two other filled
     * ones give 3 * 256 + 2 = 770, so countHigh is 3, countLow is 2 and the result is 5.
     */
    public int countFilledFields(Context context) {
        // map_ entries add 256 (high byte), other filled fields add 1 (low byte)
        int counter = mapFlag(34);
        counter += mapFlag(35);
        counter += mapFlag(36);
        counter += mapFlag(37);
        counter += mapFlag(44);
        counter += mapFlag(45);
        counter += mapFlag(46);
        counter += mapFlag(47);
        counter += mapFlag(48);
        counter += mapFlag(49);
        countHigh = (counter & 0xff00) >> 8;
        countLow  = counter & 0x00ff;
        return countHigh + countLow;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Field field : fields) {
            sb.append(field.value);
            sb.append(",");
        }
        return sb.toString();
    }

    /**
     * A non-static inner class, so each Field belongs to a SiteRecord instance. Its value starts
     * as "" and is the only member this code changes after construction.
     */
    public class Field {

        /**
         * A value of -1 in nameRes or hintRes stands where a field has no string resource.
         * minValue and maxValue stay -1 unless a range is given.
         */
        public int id, hintRes, nameRes, inputType, minValue, maxValue;
        public String value = "";

        /**
         * The constructors take the label (nameRes) before the hint (hintRes).
         */
        private void init(int id, int hintRes, int nameRes, int type) {
            this.id = id;
            this.hintRes = hintRes;
            this.nameRes = nameRes;
            this.inputType = type;
            this.minValue = -1;
            this.maxValue = -1;
        }

        public Field(int id, int nameRes, int hintRes, int type) {
            init(id, hintRes, nameRes, type);
        }

        /**
         * Sets the range after init, because init resets both bounds to -1.
         */
        public Field(int id, int nameRes, int hintRes, int type, int min, int max) {
            init(id, hintRes, nameRes, type);
            this.minValue = min;
            this.maxValue = max;
        }
    }
}
