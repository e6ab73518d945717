/*
 * Holds one measurement trace: its points, markers, limit lines and display settings, and builds
 * its MeasurePoint list from raw instrument data. Data enters through loadFromArrays,
 * loadRangeFromArrays or loadFromStrings. Each one builds points with createPoints or parsePoints,
 * sets the x-axis unit from the domain, and keeps the new list only if it is non-empty.
 * validateMarkers then shifts delta markers and calls fixupMarkers, which binds each visible
 * marker to a point of this trace or of an ancestor reached through the parent chain.
 * setDataFormat also resets the domain, so it must come before any load whose parsing and unit
 * depend on that domain.
 */
package aligner.site;

import android.util.Log;

import app.report.AppUtils;
import app.report.AppUtils.AxisType;
import app.report.AppUtils.MeasurementType;
import app.report.AppUtils.PowerUnit;

import java.util.ArrayList;
import java.util.Locale;

public class Trace {
    /**
     * Selects which value getValue returns in computeMaximum and computeMinimum; setDataFormat
     * also derives domain from it.
     */
    private MeasurementType dataFormat;
    public boolean selected = false;
    private Station station;
    private String comment;
    /**
     * Starts as Freq and picks the x unit, the columns parsePoints reads and the nearest-point
     * search fixupMarkers uses.
     */
    private AxisType domain = AxisType.Freq;
    /**
     * LimitLine objects added through addLimit, which also links each one back to this trace.
     */
    private ArrayList limits = new ArrayList();
    private ArrayList markers = new ArrayList();
    private Integer channel;
    private String description;
    private Double peakLevel;
    private Double referenceValue;
    private String traceNumber;
    /**
     * Changed only by applyPoints with a non-empty list or by setPointCount; setPoints leaves it
     * as it was.
     */
    private int pointCount;
    private Double startValue;
    private Double stopValue;
    private String title;
    private boolean visible;
    private String note;
    private PowerUnit scale;
    private String unit;
    private int index;
    private ArrayList points = new ArrayList();
    private String xLabel;
    private String label;
    /**
     * The chain walked by getAncestor; a marker's trace generation counts steps along it.
     */
    private Trace parent;
    private String xUnit;
    /**
     * Stays null until the first addSecondaryMarker, so getSecondaryMarkers can return null.
     */
    private ArrayList secondaryMarkers;
    private String name;
    /**
     * Starts true, unlike visible, which starts false.
     */
    private boolean autoScale = true;
    private String measurement;

    /**
     * An empty list is ignored, so an empty load keeps the previous points and pointCount.
     */
    private void applyPoints(ArrayList points) {
        if(points.size() > 0) {
            setPoints(points);
            this.pointCount = points.size();
        }
    }

    /**
     * Returns the index of the point whose distance is closest to ref, or -1. The scan stops at
     * the first point whose distance is not below ref, so it finds the nearest point only if
     * distances are in ascending order. It then steps back one if the previous point is strictly
     * closer, so a tie goes to the later point. For distances 0, 10, 20 and ref 14 the scan stops
     * at index 2; |14-10|=4 is less than |14-20|=6, so it returns 1. A ref above every distance,
     * such as 25, returns -1 and is not clamped to the last point.
     */
    private int nearestIndexDist(ArrayList points, double ref) {
        int nearIx;
        if(points == null || points.size() == 0)
            return -1;
        for(nearIx = 0; nearIx < points.size(); nearIx++) {
            MeasurePoint point = ((MeasurePoint) points.get(nearIx));
            if( !(point.getDistance() < ref) )
                break;
        }
        if(nearIx >= points.size() )
            return -1;
        if(nearIx > 0) {
            double near1 = ((MeasurePoint) points.get(nearIx - 1)).getDistance();
            double near2 = ((MeasurePoint) points.get(nearIx)).getDistance();
            if( Math.abs(ref - near1) < Math.abs(ref - near2) )
                nearIx = nearIx - 1;
        }
        return nearIx;
    }

    /**
     * Same search as nearestIndexDist, keyed on frequency: for frequencies 1e6, 2e6, 3e6 and ref
     * 2.4e6 it returns 1, and a ref beyond 3e6 returns -1.
     */
    private int nearestIndexFreq(ArrayList points, double ref) {
        int nearIx;
        if(points == null || points.size() == 0)
            return -1;
        for(nearIx = 0; nearIx < points.size(); nearIx++) {
            MeasurePoint point = ((MeasurePoint) points.get(nearIx));
            if( !(point.getFrequency() < ref) )
                break;
        }
        if(nearIx >= points.size() )
            return -1;
        if(nearIx > 0) {
            double near1 = ((MeasurePoint) points.get(nearIx - 1)).getFrequency();
            double near2 = ((MeasurePoint) points.get(nearIx)).getFrequency();
            if( Math.abs(ref - near1) < Math.abs(ref - near2) )
                nearIx = nearIx - 1;
        }
        return nearIx;
    }

    /**
     * Same search as nearestIndexDist, keyed on time; fixupMarkers divides the marker's x by 1000
     * before passing it as ref.
     */
    private int nearestIndexTime(ArrayList points, double ref) {
        int nearIx;
        if(points == null || points.size() == 0)
            return -1;
        for(nearIx = 0; nearIx < points.size(); nearIx++) {
            MeasurePoint point = ((MeasurePoint) points.get(nearIx));
            if( !(point.getTime() < ref) )
                break;
        }
        if(nearIx >= points.size() )
            return -1;
        if(nearIx > 0) {
            double near1 = ((MeasurePoint) points.get(nearIx - 1)).getTime();
            double near2 = ((MeasurePoint) points.get(nearIx)).getTime();
            if( Math.abs(ref - near1) < Math.abs(ref - near2) ) {
                nearIx = nearIx - 1;
            }
        }

        return nearIx;
    }


    /**
     * Time gives seconds and Dist takes the model's distance unit. Every other domain, Freq
     * included, falls to the default "MHz".
     */
    private void updateXUnit(AnritsuModel model) {
        switch(domain) {
            case Time:
                this.xUnit = "s";
                break;
            case Dist:
                this.xUnit = model.getDistanceUnit();
                break;
            default:
                this.xUnit = "MHz";
        }
    }

    public AxisType getDomain() {
        return domain;
    }

    public MeasurementType getDataFormat() {
        return dataFormat;
    }

    /**
     * Returns null when there are no points. It also returns null when no value rises above the
     * -Double.MAX_VALUE start, for example when every value is NaN, because NaN never compares
     * greater.
     */
    public Double computeMaximum() {
        Double max = -Double.MAX_VALUE;
        for(MeasurePoint point : (ArrayList<MeasurePoint>)points) {
            double value = point.getValue(dataFormat);
            if( value > max) {
                max = value;
            }
        }
        if( max != -Double.MAX_VALUE )
            return max;
        else
            return null;
    }

    /**
     * Mirror of computeMaximum: it returns null for no points, or when no value falls below the
     * Double.MAX_VALUE start.
     */
    public Double computeMinimum() {
        Double min = Double.MAX_VALUE;
        for(MeasurePoint point : (ArrayList<MeasurePoint>)points) {
            double value = point.getValue(dataFormat);
            if( value < min) {
                min = value;
            }
        }
        if( min != Double.MAX_VALUE )
            return min;
        else
            return null;
    }

    public Trace getParent() { return this.parent; }

    public String getTraceNumber() { return traceNumber; }

    public int getPointCount() { return pointCount; }

    /**
     * Returns the live list, so a caller that changes it changes this trace.
     */
    public ArrayList getPoints() { return this.points; }

    public PowerUnit getScale() { return scale; }

    public int getIndex() { return index; }

    public Integer getChannel() { return channel; }

    public String getTitle() { return this.title; }

    public String getLabel() { return label; }

    public String getDescription() { return this.description; }

    public String getName() { return name; }

    public String getMeasurement() { return measurement; }

    public String getXUnit() { return xUnit; }

    public String getUnit() { return this.unit; }

    public Double getStartValue() { return this.startValue; }

    public Double getStopValue() { return this.stopValue; }

    public Double getReferenceValue() { return this.referenceValue; }

    public ArrayList getLimits() { return limits; }

    public ArrayList getMarkers() { return this.markers; }

    public String getXLabel() { return xLabel; }

    public boolean isVisible() { return this.visible; }

    public boolean isAutoScale() { return this.autoScale; }

    public boolean isSelected() { return this.selected; }

    // Walks up the parent chain; generation 0 is this trace itself.
    public Trace getAncestor(int generation) {
        // A negative generation skips the loop and returns this trace. A chain shorter than
        // generation returns null: asking for generation 2 when only a parent exists ends on the
        // parent's null parent.
        Trace ancestor = this;
        while( generation > 0 && ancestor != null ) {
            ancestor = ancestor.parent;
            generation--;
        }

        return ancestor;
    }

    /**
     * True if any marker is visible; the loop still visits every marker after the first visible
     * one.
     */
    public boolean hasActiveMarkers() {
        boolean active = false;
        for(Marker marker : (ArrayList<Marker>)this.markers)
            if(marker.isVisible())
                active = true;
        return active;
    }

    public Station getStation() { return this.station; }

    public void setStation(Station station) { this.station = station; }

    public Double getPeakLevel() { return peakLevel; }

    public void setPeakLevel(Double peakLevel) { this.peakLevel = peakLevel; }

    public void setNote(String note) { this.note = note; }

    public String getNote() { return note; }

    public void setVisible(boolean visible) { this.visible = visible; }

    // Missing frequency or distance arrays are filled linearly from the model's range.
    public ArrayList createPoints(AnritsuModel model, boolean activePoint,
                                  float[] realPoints, float[] imagPoints, float[] timePoints, float[] freqPoints, float[] distPoints,
                                  int pointFrom,int pointTo)
    {
        // Builds one MeasurePoint for each index from pointFrom up to the smaller of
        // realPoints.length and pointTo. Missing frequency or distance arrays are filled linearly
        // from the model's range. getMeasurement must be non-null here, and imagPoints is read
        // only for measurements that are neither TM nor PIM.
        ArrayList points = new ArrayList();
        // The span of 1 is never used when the matching array is supplied; each value is only read
        // on the path that replaces it.
        double FREQ_SPAN = 1;
        double DIST_SPAN = 1;
        if(freqPoints == null)
            FREQ_SPAN = (model.getStopFrequency() - model.getStartFrequency())/(realPoints.length-1.0);
        if(distPoints == null)
            DIST_SPAN = (model.getStopDistance() - model.getStartDistance())/(realPoints.length-1.0);

        String MEAS = this.getMeasurement().toLowerCase();
        // TM means "twoportgain" or "tm"; PIM means any name that contains "pim", "spectrumview"
        // or "time_view". Both carry a single scalar level in realPoints.
        boolean IS_TM = MEAS.equalsIgnoreCase("TwoPortGain") || MEAS.equalsIgnoreCase("tm");
        boolean IS_PIM = MEAS.contains("pim") || MEAS.contains("spectrumview") || MEAS.contains("time_view");
        double outputPwr = model.getOutputPwr();

        // pointTo is clamped to the array length, but pointFrom is not checked. Range 10 to 20 on
        // a 15-element array visits 10 to 14, and loadFromArrays passes Integer.MAX_VALUE to take
        // every point.
        int realPoints_len = (realPoints.length<pointTo)?realPoints.length:pointTo;
        for(int i = pointFrom; i < realPoints_len ;i++) {
            MeasurePoint point = new MeasurePoint();
            if(freqPoints != null )
                point.setFrequency(freqPoints[i]);
            else {
                // If the conversion throws, that point's frequency is left unset and the loop goes
                // on.
                try {
                    point.setFrequency(AppUtils.convertToHz("MHz", i * FREQ_SPAN + model.getStartFrequency()));
                } catch (Exception ex) {
                    // NOP
                }
            }
            if(distPoints != null )
                point.setDistance(distPoints[i]);
            else
                point.setDistance(i * DIST_SPAN + model.getStartDistance());

            if(IS_TM || IS_PIM){
                // Double.MIN_VALUE is the smallest positive double, not a negative one; it fills
                // real and imag here, as it does in parsePoints.
                point.setReal(Double.MIN_VALUE);
                point.setImag(Double.MIN_VALUE);
                // dBc values are relative to the instrument's output power
                if(scale == PowerUnit.dBc)
                    point.setRawValue(realPoints[i] - outputPwr);
                else
                    point.setRawValue(realPoints[i]);
            }
            else {
                point.setReal(realPoints[i]);
                point.setImag(imagPoints[i]);
            }

            // Time is optional; when timePoints is null each point's time is left unset.
            if (timePoints != null)
                point.setTime(timePoints[i]);

            points.add(point);
            // Setting group after add still reaches the stored point, since it is the same object.
            // Both loaders pass false, so their points get group 0.
            point.group = activePoint ? 1 : 0;
        }
        return points;

    }

    public void setComment(String comment) { this.comment = comment; }

    public String getComment() { return comment; }

    /**
     * Builds one point per text line, spacing distance evenly from the model's start to stop by
     * line position. Only lines that split into exactly 10 whitespace-separated fields are parsed.
     * A line with leading whitespace splits with an empty first field, so its count changes. Any
     * other line yields a point whose real, imag and distance are Double.MIN_VALUE. A number that
     * fails to parse throws NumberFormatException out of this method.
     */
    public ArrayList parsePoints(AnritsuModel model, ArrayList lines) {
        double startDistance = model.getStartDistance();
        // The numerator is a double, so the division is floating point. For start 0, stop 90 and
        // 10 lines the span is 10, and the line at position 3 gets distance 30.
        double distanceSpan = (model.getStopDistance() - startDistance) /(lines.size()-1);
        ArrayList points = new ArrayList();
        int index = 0;
        for(String line : (ArrayList<String>) lines) {
            String[] bits = line.split("\\s+");
            MeasurePoint point = new MeasurePoint();
            double dist;
            double value = Double.MIN_VALUE;
            double real = Double.MIN_VALUE;
            double imag = Double.MIN_VALUE;
            if (bits.length == 10) {
                // Distance data reads real and imag from fields 4 and 5; any other domain reads
                // fields 0 and 1. Both pairs are scaled down by 1e6.
                if (domain == AxisType.Dist) {
                    real = Double.parseDouble(bits[4])/1000000.0;
                    imag = Double.parseDouble(bits[5])/1000000.0;
                } else {
                    real = Double.parseDouble(bits[0])/1000000.0;
                    imag = Double.parseDouble(bits[1])/1000000.0;
                }
                // Field 8 is multiplied by 1e6 when it is stored as the frequency; an unparsed
                // line stores Double.MIN_VALUE times 1e6 instead.
                value = Double.parseDouble(bits[8]);
                dist = (index*distanceSpan) + startDistance;
            } else {
                dist = Double.MIN_VALUE;
            }
            point.setReal(real);
            point.setImag(imag);
            point.setFrequency(value*1000000.0);
            point.setDistance(dist);
            point.group = 0;
            points.add(point);
            // The index grows for unparsed lines too, so later lines keep the distance of their
            // position.
            index++;
        }
        return points;
    }

    public void setDomain(AxisType domain) {
        this.domain = domain;
    }

    /**
     * Replaces the list without touching pointCount; the loaders go through applyPoints to keep
     * the two in step.
     */
    public void setPoints(ArrayList points) {
        this.points = points;
    }

    public void setScale(PowerUnit scale) {
        this.scale = scale;
    }

    public void addLimit(LimitLine limit) {
        limits.add(limit);
        // Sets the back-link so the limit can reach its trace.
        limit.setTrace(this);
    }

    public void setReferenceValue(Double referenceValue) { this.referenceValue = referenceValue; }

    public void setTitle(String title) {
        this.title = title;
    }

    public void addMarker(Marker marker) {
        markers.add(marker);
        marker.setTrace(this);
    }

    public void setLabel(String label) { this.label = label; }

    /**
     * Overwrites any domain given earlier to setDomain, so an override must be set after this
     * call.
     */
    public void setDataFormat(MeasurementType dataFormat) {
        this.dataFormat = dataFormat;
        this.domain = AppUtils.getAxisTypeFor(dataFormat);
    }

    public void setDescription(String description) { this.description = description; }

    public void setName(String name) {
        this.name = name;
    }

    public void addSecondaryMarker(Marker marker) {
         // Created on first use, so getSecondaryMarkers returns null until a secondary marker
         // exists.
         if(this.secondaryMarkers == null)
             this.secondaryMarkers = new ArrayList();

        this.secondaryMarkers.add(marker);
        marker.setTrace(this);
    }

    public void setParent(Trace parent) { this.parent = parent; }

    public void setTraceNumber(String traceNumber) { this.traceNumber = traceNumber; }

    /**
     * Builds points from index 0 to the end of the real array, with every point in group 0.
     */
    public void loadFromArrays(AnritsuModel model, float[] real, float[] imag, float[] time, float[] freq, float[] dist) {
        ArrayList points = createPoints(model,false, real,imag,time,freq,dist,0, Integer.MAX_VALUE);
        updateXUnit(model);
        applyPoints(points);
    }

    /**
     * from and to index the input arrays, with to clamped to the real array length inside
     * createPoints.
     */
    public void loadRangeFromArrays(AnritsuModel model, float[] real, float[] imag, float[] time, float[] freq, float[] dist, int from, int to) {
        ArrayList points = createPoints(model,false, real,imag,time,freq,dist,from,to);
        updateXUnit(model);
        applyPoints(points);
    }

    public void setPointCount(int pointCount) { this.pointCount = pointCount; }

    /**
     * parsePoints reads domain, so the data format must be set before this call for Dist columns
     * to be used.
     */
    public void loadFromStrings(AnritsuModel model, ArrayList strings) {
        ArrayList<MeasurePoint> points = parsePoints(model, strings);
        updateXUnit(model);
        applyPoints(points);
    }

    public void setMeasurement(String msmt) { this.measurement = msmt; }

    public void setAutoScale(boolean autoScale) { this.autoScale = autoScale; }

    public void setChannel(Integer channel) { this.channel = channel; }

    public void setStartValue(Double startValue) { this.startValue = startValue; }

    public void setStopValue(Double stopValue) { this.stopValue = stopValue; }

    public void setXLabel(String xLabel) { this.xLabel = xLabel; }

    public void setIndex(int index) { this.index = index; }

    public ArrayList getSecondaryMarkers() { return secondaryMarkers; }

    /**
     * For each visible delta marker it adds the base marker's distance value to its own, then
     * checks the marker's trace generation and finally calls fixupMarkers. The base index is a
     * position in this trace's marker list, not a marker number. Example: a base at 1000 and a
     * delta at 250 leave the delta at 1250. Each call adds the base value again, so the shift
     * grows if this runs more than once on the same markers.
     */
    public void validateMarkers() {
        for(Marker marker : (ArrayList<Marker>) getMarkers()) {
            int i = marker.getMarkerNumber();
            try {
                if (marker.isVisible()) {
                    if (marker.getMarkerType() == Marker.MarkerType.Delta) {
                        // The base marker index points into this trace's marker list; an
                        // out-of-range index throws and is logged by the catch below, skipping
                        // that marker.
                        Marker base = (Marker) this.markers.get(marker.getBaseMarkerIndex());
                        if (base != null) {
                            double ref = base.getDistanceValue();
                            marker.setDistanceValue(marker.getDistanceValue() + ref);
                        }
                    }
                    // A missing ancestor is only logged here; fixupMarkers later falls back to
                    // this trace's own points.
                    int generation = marker.getTraceGeneration();
                    // The generation is counted up the parent chain; a chain too short leaves
                    // trace null and is only logged.
                    Trace trace = getAncestor(generation);
                    if (trace == null) {
                        Log.e("Trace", String.format("Marker(%d '%s')[%d] : referenced invalid trace [%d]", i, marker.getLabel(), marker.getMarkerType().ordinal(), generation));

                    }
                }
            }
            catch(Exception ex) {
                Log.e("Trace", String.format("Exception: PIM_Markers(%d/%d) ex:%s", i, this.getMarkers().size(), ex.toString()));
            }
        }
        // Runs after the delta shift, so the nearest-point search sees the shifted x values.
        fixupMarkers();
    }

    /**
     * For each visible marker it picks the points of the ancestor its generation names, or this
     * trace's own points if that ancestor is missing. It then binds the marker to the point at its
     * index. Each marker is wrapped in its own try, so an exception on one is logged and the loop
     * moves on to the next.
     */
    public void fixupMarkers() {
        for(Marker marker : (ArrayList<Marker>) getMarkers()) {
            int i = marker.getMarkerNumber();
            try {
                if (marker.isVisible()) {
                    int generation = marker.getTraceGeneration();
                    Trace trace = getAncestor(generation);
                    ArrayList points;
                    if (trace == null) {
                        Log.e("Trace", String.format("Marker(%d '%s')[%d] : referenced invalid trace [%d]", i, marker.getLabel(), marker.getMarkerType().ordinal(), generation));
                        points = getPoints();
                    }
                    else
                        points = trace.getPoints();
                    int mindex = -1;
                    // Markers without a point index are placed at the point nearest to their x value
                    if (marker.getIndex() <= 0) {
                        double mx = marker.getDistanceValue();
                        // This trace's domain picks the search even when the points belong to an
                        // ancestor.
                        if (domain == AxisType.Dist)
                            mindex = nearestIndexDist(points, mx);
                        else if (domain == AxisType.Time) {
                            mx /= 1000.0;
                            mindex = nearestIndexTime(points, mx);
                        } else
                            mindex = nearestIndexFreq(points, mx);

                        // When the search returns -1 the marker keeps its old index of 0 or less.
                        // An index of 0 then still binds point 0, and a negative index is only
                        // logged.
                        if (mindex != -1)
                            marker.setIndex(mindex);

                        // Both x values are divided by 1e6 only for the log output.
                        Log.d("Trace", String.format("fixupMarker(%d '%s')[%d,%d]: x:%.6f,%.6f => point:%d", i, marker.getLabel(), marker.getMarkerType().ordinal(), this.domain.ordinal(), (marker.getDistanceValue() / 1000000.0), (mx / 1000000.0), mindex));
                    }

                    int pointIndex = marker.getIndex();
                    // The bounds check keeps an index beyond the list, or a negative one, from
                    // throwing; such a marker keeps whatever point it had.
                    if (pointIndex >= 0 && pointIndex < points.size()) {
                        MeasurePoint point = (MeasurePoint) points.get(pointIndex);
                        if (point != null)
                            marker.setPoint(point);
                        else
                            Log.d("Trace", String.format("Marker(%d '%s')[%d] : referenced invalid point [%d]", i, marker.getLabel(), marker.getMarkerType().ordinal(), pointIndex));
                    } else
                        Log.d("Trace", String.format("Marker(%d '%s')[%d] : point index NULL [%d]", i, marker.getLabel(), marker.getMarkerType().ordinal(), pointIndex));
                }
            }

            catch(Exception ex) {
                Log.e("Trace", String.format("Exception: Markers(%d/%d) ex:%s", i, this.getMarkers().size(), ex.toString()));
            }
        }
    }

    @Override
    public String toString() {
        // Formats with the default locale and shows the domain as its ordinal.
        return String.format(Locale.getDefault(),"Trace(%s)'%s' dom:%d points:%d markers:%d limits:%d", traceNumber, name, domain.ordinal(), points.size(), markers.size(), limits.size());
    }

    /**
     * A subclass can override this to refuse equality with a plain Trace, which keeps equals
     * symmetric in both directions.
     */
    protected boolean canEqual(Object other) {
        return other instanceof Trace;
    }

    /**
     * Compares every field, the point, marker, limit and secondary-marker lists included, by their
     * own equals. The parent is compared recursively, so equality walks the whole parent chain.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Trace)) return false;
        Trace other = (Trace) o;
        if (!other.canEqual(this)) return false;
        if (this.isVisible() != other.isVisible()) return false;
        if (this.isSelected() != other.isSelected()) return false;
        if (this.isAutoScale() != other.isAutoScale()) return false;
        if (this.getPointCount() != other.getPointCount()) return false;
        if (this.getIndex() != other.getIndex()) return false;
        Object this$channel = this.getChannel();
        Object other$channel = other.getChannel();
        if (this$channel == null ? other$channel != null : !this$channel.equals(other$channel)) return false;
        Object this$reference = this.getReferenceValue();
        Object other$reference = other.getReferenceValue();
        if (this$reference == null ? other$reference != null : !this$reference.equals(other$reference)) return false;
        Object this$startValue = this.getStartValue();
        Object other$startValue = other.getStartValue();
        if (this$startValue == null ? other$startValue != null : !this$startValue.equals(other$startValue)) return false;
        Object this$stopValue = this.getStopValue();
        Object other$stopValue = other.getStopValue();
        if (this$stopValue == null ? other$stopValue != null : !this$stopValue.equals(other$stopValue)) return false;
        Object this$peakLevel = this.getPeakLevel();
        Object other$peakLevel = other.getPeakLevel();
        if (this$peakLevel == null ? other$peakLevel != null : !this$peakLevel.equals(other$peakLevel)) return false;
        Object this$station = this.getStation();
        Object other$station = other.getStation();
        if (this$station == null ? other$station != null : !this$station.equals(other$station))
            return false;
        Object this$name = this.getName();
        Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        Object this$label = this.getLabel();
        Object other$label = other.getLabel();
        if (this$label == null ? other$label != null : !this$label.equals(other$label)) return false;
        Object this$traceNumber = this.getTraceNumber();
        Object other$traceNumber = other.getTraceNumber();
        if (this$traceNumber == null ? other$traceNumber != null : !this$traceNumber.equals(other$traceNumber))
            return false;
        Object this$measurement = this.getMeasurement();
        Object other$measurement = other.getMeasurement();
        if (this$measurement == null ? other$measurement != null : !this$measurement.equals(other$measurement))
            return false;
        Object this$dataFormat = this.getDataFormat();
        Object other$dataFormat = other.getDataFormat();
        if (this$dataFormat == null ? other$dataFormat != null : !this$dataFormat.equals(other$dataFormat))
            return false;
        Object this$unit = this.getUnit();
        Object other$unit = other.getUnit();
        if (this$unit == null ? other$unit != null : !this$unit.equals(other$unit)) return false;
        Object this$domain = this.getDomain();
        Object other$domain = other.getDomain();
        if (this$domain == null ? other$domain != null : !this$domain.equals(other$domain)) return false;
        Object this$description = this.getDescription();
        Object other$description = other.getDescription();
        if (this$description == null ? other$description != null : !this$description.equals(other$description))
            return false;
        Object this$title = this.getTitle();
        Object other$title = other.getTitle();
        if (this$title == null ? other$title != null : !this$title.equals(other$title)) return false;
        Object this$comment = this.getComment();
        Object other$comment = other.getComment();
        if (this$comment == null ? other$comment != null : !this$comment.equals(other$comment)) return false;
        Object this$xUnit = this.getXUnit();
        Object other$xUnit = other.getXUnit();
        if (this$xUnit == null ? other$xUnit != null : !this$xUnit.equals(other$xUnit)) return false;
        Object this$scale = this.getScale();
        Object other$scale = other.getScale();
        if (this$scale == null ? other$scale != null : !this$scale.equals(other$scale)) return false;
        Object this$xLabel = this.getXLabel();
        Object other$xLabel = other.getXLabel();
        if (this$xLabel == null ? other$xLabel != null : !this$xLabel.equals(other$xLabel)) return false;
        Object this$note = this.getNote();
        Object other$note = other.getNote();
        if (this$note == null ? other$note != null : !this$note.equals(other$note)) return false;
        Object this$limits = this.getLimits();
        Object other$limits = other.getLimits();
        if (this$limits == null ? other$limits != null : !this$limits.equals(other$limits)) return false;
        Object this$markers = this.getMarkers();
        Object other$markers = other.getMarkers();
        if (this$markers == null ? other$markers != null : !this$markers.equals(other$markers)) return false;
        Object this$secondaryMarkers = this.getSecondaryMarkers();
        Object other$secondaryMarkers = other.getSecondaryMarkers();
        if (this$secondaryMarkers == null ? other$secondaryMarkers != null : !this$secondaryMarkers.equals(other$secondaryMarkers))
            return false;
        Object this$points = this.getPoints();
        Object other$points = other.getPoints();
        if (this$points == null ? other$points != null : !this$points.equals(other$points)) return false;
        Object this$parent = this.getParent();
        Object other$parent = other.getParent();
        if (this$parent == null ? other$parent != null : !this$parent.equals(other$parent)) return false;
        return true;
    }

    /**
     * Folds in the same fields that equals compares, using 79 and 97 for booleans and 43 for null,
     * so equal traces hash alike. The hash changes whenever any of those fields changes, so a
     * Trace must not be changed while it sits in a hash-based collection.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isVisible() ? 79 : 97);
        result = result * PRIME + (this.isSelected() ? 79 : 97);
        result = result * PRIME + (this.isAutoScale() ? 79 : 97);
        result = result * PRIME + this.getPointCount();
        result = result * PRIME + this.getIndex();
        Object $channel = this.getChannel();
        result = result * PRIME + ($channel == null ? 43 : $channel.hashCode());
        Object $reference = this.getReferenceValue();
        result = result * PRIME + ($reference == null ? 43 : $reference.hashCode());
        Object $startValue = this.getStartValue();
        result = result * PRIME + ($startValue == null ? 43 : $startValue.hashCode());
        Object $stopValue = this.getStopValue();
        result = result * PRIME + ($stopValue == null ? 43 : $stopValue.hashCode());
        Object $peakLevel = this.getPeakLevel();
        result = result * PRIME + ($peakLevel == null ? 43 : $peakLevel.hashCode());
        Object $station = this.getStation();
        result = result * PRIME + ($station == null ? 43 : $station.hashCode());
        Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        Object $label = this.getLabel();
        result = result * PRIME + ($label == null ? 43 : $label.hashCode());
        Object $traceNumber = this.getTraceNumber();
        result = result * PRIME + ($traceNumber == null ? 43 : $traceNumber.hashCode());
        Object $measurement = this.getMeasurement();
        result = result * PRIME + ($measurement == null ? 43 : $measurement.hashCode());
        Object $dataFormat = this.getDataFormat();
        result = result * PRIME + ($dataFormat == null ? 43 : $dataFormat.hashCode());
        Object $unit = this.getUnit();
        result = result * PRIME + ($unit == null ? 43 : $unit.hashCode());
        Object $domain = this.getDomain();
        result = result * PRIME + ($domain == null ? 43 : $domain.hashCode());
        Object $description = this.getDescription();
        result = result * PRIME + ($description == null ? 43 : $description.hashCode());
        Object $title = this.getTitle();
        result = result * PRIME + ($title == null ? 43 : $title.hashCode());
        Object $comment = this.getComment();
        result = result * PRIME + ($comment == null ? 43 : $comment.hashCode());
        Object $xUnit = this.getXUnit();
        result = result * PRIME + ($xUnit == null ? 43 : $xUnit.hashCode());
        Object $scale = this.getScale();
        result = result * PRIME + ($scale == null ? 43 : $scale.hashCode());
        Object $xLabel = this.getXLabel();
        result = result * PRIME + ($xLabel == null ? 43 : $xLabel.hashCode());
        Object $note = this.getNote();
        result = result * PRIME + ($note == null ? 43 : $note.hashCode());
        Object $limits = this.getLimits();
        result = result * PRIME + ($limits == null ? 43 : $limits.hashCode());
        Object $markers = this.getMarkers();
        result = result * PRIME + ($markers == null ? 43 : $markers.hashCode());
        Object $secondaryMarkers = this.getSecondaryMarkers();
        result = result * PRIME + ($secondaryMarkers == null ? 43 : $secondaryMarkers.hashCode());
        Object $points = this.getPoints();
        result = result * PRIME + ($points == null ? 43 : $points.hashCode());
        Object $parent = this.getParent();
        result = result * PRIME + ($parent == null ? 43 : $parent.hashCode());
        return result;
    }

}
