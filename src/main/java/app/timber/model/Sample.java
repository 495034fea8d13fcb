/*
 * Parcelable point sample: float coordinates plus a weight, an optional score, rank, group, label,
 * ratio and limit, and selected/hidden flags. writeToParcel and the Parcel constructor must handle
 * fields in the same order. Each nullable number is preceded by a presence byte (0 absent, 1
 * present), so adding or reordering a field means changing both. CREATOR lets Android rebuild
 * instances or arrays from a Parcel, and the copy constructor duplicates every field.
 */
package app.timber.model;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

public class Sample implements Parcelable {
    /**
     * Used by the platform when unparceling; newArray only allocates, leaving every slot null.
     */
    public static final Creator<Sample> CREATOR = new Creator<Sample>() {
        @Override
        public Sample createFromParcel(Parcel in) {
            return new Sample(in);
        }

        @Override
        public Sample[] newArray(int size) {
            return new Sample[size];
        }
    };
    private float pointX;
    private float pointY;
    private double weight;
    private Double score;
    private Integer rank;
    private Integer groupId;
    private String label;
    private Double ratio;
    private Double limit;
    private boolean selected = false;
    private boolean hidden = false;

    public Sample() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; any mismatch would misalign
     * every later read.
     */
    protected Sample(Parcel in) {
        pointX = in.readFloat();
        pointY = in.readFloat();
        weight = in.readDouble();
        // A 0 byte means the value was null and no number follows, so nothing more is read for
        // this field.
        score = in.readByte() == 0 ? null : in.readDouble();
        rank = in.readByte() == 0 ? null : in.readInt();
        groupId = in.readByte() == 0 ? null : in.readInt();
        // readString returns null if a null string was written, so label needs no presence byte.
        label = in.readString();
        ratio = in.readByte() == 0 ? null : in.readDouble();
        limit = in.readByte() == 0 ? null : in.readDouble();
        // Booleans travel as one byte each, with nonzero meaning true.
        selected = in.readByte() != 0;
        hidden = in.readByte() != 0;
    }

    /**
     * Builds a new PointF on each call, so changing the returned object does not move this sample.
     */
    public PointF getPoint() {
        return new PointF(this.pointX, this.pointY);
    }

    /**
     * Copies x and y out of the point, so later changes to that PointF are not seen here.
     */
    public void setPoint(PointF point) {
        this.pointX = point.x;
        this.pointY = point.y;
    }

    public void setPointX(float pointX) {
        this.pointX = pointX;
    }

    public float getPointX() {
        return this.pointX;
    }

    public void setPointY(float pointY) {
        this.pointY = pointY;
    }

    public float getPointY() {
        return this.pointY;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setScore(Double score) {
        this.score = score;
    }

    public Double getScore() {
        return score;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public Integer getRank() {
        return rank;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getWeight() {
        return this.weight;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setRatio(Double ratio) {
        this.ratio = ratio;
    }

    public Double getRatio() {
        return ratio;
    }

    public Double getLimit() {
        return limit;
    }

    @Override
    public int describeContents() {
        // 0 signals that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(pointX);
        dest.writeFloat(pointY);
        dest.writeDouble(weight);
        // Writes the presence byte first, then the value only when non-null: score 2.5 writes 1
        // then 2.5, and null writes just 0.
        if (score == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(score);
        }
        if (rank == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(rank);
        }
        if (groupId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(groupId);
        }
        // writeString accepts null, and readString gives null back on the reading side.
        dest.writeString(label);
        if (ratio == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(ratio);
        }
        if (limit == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(limit);
        }
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (hidden ? 1 : 0));
    }

    /**
     * Field-by-field copy; the boxed numbers and the String are immutable, so the two samples can
     * change independently.
     */
    public Sample(Sample that) {
        this.pointX = that.pointX;
        this.pointY = that.pointY;
        this.weight = that.weight;
        this.score = that.score;
        this.rank = that.rank;
        this.groupId = that.groupId;
        this.label = that.label;
        this.ratio = that.ratio;
        this.limit = that.limit;
        this.selected = that.selected;
        this.hidden = that.hidden;
    }
}
