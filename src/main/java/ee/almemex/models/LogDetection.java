/*
 * Holds one detected log as nullable boxed fields with plain getters and setters, where null means
 * the value is absent. The @Parcel annotation pairs it with LogDetection$$Parcelable, which builds
 * it through the no-argument constructor and copies every field through these accessors in a fixed
 * order, so a null survives the round trip. A new field has to be added to both write and read
 * there to be carried.
 */
package ee.almemex.models;

import org.parceler.Parcel;

@Parcel
public class LogDetection {

    private Double cmRadius;

    private Double qrSize;

    private Integer assortment;

    private String qrCode;

    private Integer x;

    private Double pxRadius;

    private Integer y;

    private Integer measurement;

    private Integer cullType;

    public Integer getAssortment() {
        return assortment;
    }

    public Double getCmRadius() {
        return cmRadius;
    }

    public Integer getCullType() {
        return cullType;
    }

    public Integer getMeasurement() {
        return measurement;
    }

    public Double getPxRadius() {
        return pxRadius;
    }

    public String getQrCode() {
        return qrCode;
    }

    public Double getQrSize() {
        return qrSize;
    }

    public Integer getX() {
        return x;
    }

    public Integer getY() {
        return y;
    }

    public void setAssortment(Integer assortment) {
        this.assortment = assortment;
    }

    public void setCmRadius(Double cmRadius) {
        this.cmRadius = cmRadius;
    }

    public void setCullType(Integer cullType) {
        this.cullType = cullType;
    }

    public void setMeasurement(Integer measurement) {
        this.measurement = measurement;
    }

    public void setPxRadius(Double pxRadius) {
        this.pxRadius = pxRadius;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public void setQrSize(Double qrSize) {
        this.qrSize = qrSize;
    }

    public void setX(Integer x) {
        this.x = x;
    }

    public void setY(Integer y) {
        this.y = y;
    }
}
