/*
 * Serializable record of one measurement: a picture with its identifiers, location, timestamps,
 * timber attributes and upload bookkeeping, nearly all held as nullable boxed values with plain
 * getters and setters. fromContext builds an empty record stamped with the installed app version.
 * copy duplicates every field through the accessors, and copyForUpload starts from that copy and
 * blanks local-only fields. The Integer fields uploaded, deleted and measured act as 0/1 flags,
 * read through isDeleted and isMeasured, which treat null as false.
 */
package app.timber.model;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.Serializable;

public class Measurement implements Serializable {

    /**
     * Local record id, boxed so it can be null, which copyForUpload sets when isApi is false.
     */
    private Integer id;
    private Integer accountId;
    private Integer apiMeasurementId;
    private String pictureName;
    private Integer imageId;
    private Integer imageHash;
    private Long dateTaken;
    private Integer groupId;
    private Double latitude;
    private Double longitude;
    /**
     * uploaded and deleted start at 0 on every new instance; copy then overwrites them with the
     * source values, nulls included.
     */
    private Integer uploaded = 0;
    private Integer deleted = 0;
    private String extension;
    private String comment;
    private Double limitDecrease;
    private Integer limitType;
    private Integer timberTypeId;
    private String shipmentNumber;
    private Integer versionCode;
    private Long dateMeasured;
    private Integer captureType;
    private String drivePath;
    private String uuid;
    private Integer measured;
    private Integer logCount;
    private Integer timberQuality;
    private Double logLength;
    private Integer uploadAttempts;

    /**
     * The result has only versionCode set; all other fields keep their declared defaults (null, or
     * 0 for uploaded and deleted).
     */
    static public Measurement fromContext(Context context) {
        int appVersion = 0;
        try {
            // Looks up this app's own package with no extra flags and takes the integer build
            // number from the package info.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Measurement measurement =  new Measurement();
        measurement.setVersionCode(appVersion);
        return measurement;
    }

    public String getUuid() {
        return uuid;
    }

    public Integer getUploadAttempts() { return uploadAttempts; }

    public Measurement() {
    }

    public Integer getUploaded() {
        return uploaded;
    }

    public Integer getVersionCode() {
        return versionCode;
    }

    /**
     * Any nonzero value counts as deleted; null and 0 both read as not deleted.
     */
    public boolean isDeleted() {
        return deleted != null && deleted != 0;
    }

    /**
     * Same rule as isDeleted: null and 0 are false, any other value is true.
     */
    public boolean isMeasured() {
        return measured != null && measured != 0;
    }

    public void setAccountId(Integer accountId) {
        this.accountId = accountId;
    }

    public void setApiMeasurementId(Integer apiMeasurementId) {
        this.apiMeasurementId = apiMeasurementId;
    }

    public void setCaptureType(Integer captureType) {
        this.captureType = captureType;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDateMeasured(Long dateMeasured) {
        this.dateMeasured = dateMeasured;
    }

    public void setDateTaken(Long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setDrivePath(String drivePath) {
        this.drivePath = drivePath;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setImageHash(Integer imageHash) {
        this.imageHash = imageHash;
    }

    public void setImageId(Integer imageId) {
        this.imageId = imageId;
    }

    /**
     * This boolean overload stores 1 or 0, so after it runs measured is never null; the Integer
     * overload can store null or other values.
     */
    public void setMeasured(boolean measured) {
        this.measured = measured ? 1 : 0;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLimitDecrease(Double limitDecrease) {
        this.limitDecrease = limitDecrease;
    }

    public void setLimitType(Integer limitType) {
        this.limitType = limitType;
    }


    public void setLogCount(Integer logCount) {
        this.logCount = logCount;
    }

    public void setLogLength(Double logLength) {
        this.logLength = logLength;
    }

    /**
     * Copies all 28 fields through their accessors. Every field is a String or a boxed number, all
     * immutable, so the clone shares no mutable state with the source.
     */
    public Measurement copy() {
        Measurement clone = new Measurement();
        clone.setId(getId());
        clone.setAccountId(getAccountId());
        clone.setImageId(getImageId());
        clone.setImageHash(getImageHash());
        clone.setDateTaken(getDateTaken());
        clone.setGroupId(getGroupId());
        clone.setLatitude(getLatitude());
        clone.setLongitude(getLongitude());
        clone.setPictureName(getPictureName());
        clone.setUploaded(getUploaded());
        clone.setApiMeasurementId(getApiMeasurementId());
        clone.setDeleted(getDeleted());
        clone.setExtension(getExtension());
        clone.setComment(getComment());
        clone.setLimitDecrease(getLimitDecrease());
        clone.setLimitType(getLimitType());
        clone.setTimberTypeId(getTimberTypeId());
        clone.setShipmentNumber(getShipmentNumber());
        clone.setVersionCode(getVersionCode());
        clone.setDateMeasured(getDateMeasured());
        clone.setCaptureType(getCaptureType());
        clone.setDrivePath(getDrivePath());
        clone.setUuid(getUuid());
        // getMeasured returns Integer, so the Integer overload is picked and a null measured stays
        // null instead of failing to unbox.
        clone.setMeasured(getMeasured());

        clone.setLogCount(getLogCount());
        clone.setTimberQuality(getTimberQuality());
        clone.setLogLength(getLogLength());

        clone.setUploadAttempts(getUploadAttempts());

        return clone;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    // Copy with local-only state cleared; ids, comment, limit and UUID are kept only when isApi is set.
    public Measurement copyForUpload(boolean isApi) {
        // Starting from a full copy leaves this instance untouched by the clearing below.
        Measurement measurement = copy();
        if (!isApi) {
            measurement.id = null;
        }
        // uploaded, dateMeasured, measured and logCount are cleared whatever isApi is; uploaded
        // becomes null even though new instances default it to 0.
        measurement.uploaded = null;
        if (!isApi) {
            measurement.apiMeasurementId = null;
        }
        if (!isApi) {
            measurement.comment = null;
        }
        if (!isApi) {
            measurement.limitDecrease = null;
        }
        measurement.dateMeasured = null;
        if (!isApi) {
            measurement.uuid = null;
        }
        measurement.measured = null;
        measurement.logCount = null;
        // For example, with isApi true a record with id 5, uploaded 1 and logCount 3 comes back
        // with id 5, uploaded null and logCount null; with isApi false the id is null too, while
        // accountId, imageId and pictureName survive either way.
        return measurement;
    }

    /**
     * Stores the value as given, including null or numbers other than 0 and 1; isMeasured still
     * reads any nonzero value as true.
     */
    public void setMeasured(Integer measured) {
        this.measured = measured;
    }

    public void setPictureName(String pictureName) {
        this.pictureName = pictureName;
    }

    public void setShipmentNumber(String shipmentNumber) {
        this.shipmentNumber = shipmentNumber;
    }

    public void setTimberQuality(Integer timberQuality) {
        this.timberQuality = timberQuality;
    }

    public void setTimberTypeId(Integer timberTypeId) {
        this.timberTypeId = timberTypeId;
    }

    public void setUuid(String uuidValue) {
        this.uuid = uuidValue;
    }

    public void setUploadAttempts(Integer uploadAttempts) {
        this.uploadAttempts = uploadAttempts;
    }

    public Integer getAccountId() {
        return accountId;
    }

    public void setUploaded(Integer uploaded) {
        this.uploaded = uploaded;
    }

    public Integer getApiMeasurementId() {
        return apiMeasurementId;
    }

    public void setVersionCode(Integer versionCode) {
        this.versionCode = versionCode;
    }

    public Integer getCaptureType() {
        return captureType;
    }

    public String getComment() {
        return comment;
    }

    public Long getDateMeasured() {
        return dateMeasured;
    }

    public Long getDateTaken() {
        return dateTaken;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public String getDrivePath() {
        return drivePath;
    }

    public String getExtension() {
        return extension;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public Integer getId() {
        return id;
    }

    public Integer getImageHash() {
        return imageHash;
    }

    public Integer getImageId() {
        return imageId;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLimitDecrease() {
        return limitDecrease;
    }

    public Integer getLimitType() {
        return limitType;
    }

    public Integer getLogCount() {
        return logCount;
    }

    public Double getLogLength() {
        return logLength;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Integer getMeasured() {
        return measured;
    }

    public String getPictureName() {
        return pictureName;
    }

    public String getShipmentNumber() {
        return shipmentNumber;
    }

    public Integer getTimberQuality() {
        return timberQuality;
    }

    public Integer getTimberTypeId() {
        return timberTypeId;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null one prints as pictureName='null',
        // while null numbers print as plain null.
        return "Measurement{"
                + "id=" + id
                + ", accountId=" + accountId
                + ", apiMeasurementId=" + apiMeasurementId
                + ", pictureName='" + pictureName + '\''
                + ", imageId=" + imageId
                + ", imageHash=" + imageHash
                + ", dateTaken=" + dateTaken
                + ", groupId=" + groupId
                + ", latitude=" + latitude
                + ", longitude=" + longitude
                + ", uploaded=" + uploaded
                + ", deleted=" + deleted
                + ", extension='" + extension + '\''
                + ", comment='" + comment + '\''
                + ", limitDecrease=" + limitDecrease
                + ", limitType=" + limitType
                + ", timberTypeId=" + timberTypeId
                + ", shipmentNumber='" + shipmentNumber + '\''
                + ", versionCode=" + versionCode
                + ", dateMeasured=" + dateMeasured
                + ", captureType=" + captureType
                + ", drivePath='" + drivePath + '\''
                + ", UUID='" + uuid + '\''
                + ", measured=" + measured
                + ", logCount=" + logCount
                + ", timberQuality=" + timberQuality
                + ", logLength=" + logLength
                + ", uploadAttempts=" + uploadAttempts
                + '}';
    }
}
