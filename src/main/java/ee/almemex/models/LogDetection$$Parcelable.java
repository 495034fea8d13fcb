/*
 * Lets a LogDetection travel through an Android Parcel by wrapping it and writing its nine fields
 * in a fixed order. write and read must keep that same order. An IdentityCollection, shared across
 * one write or read call tree, records each instance under an integer key, so an instance met
 * again is written as its key only and read back as the same object. Each nullable number is
 * preceded by a marker int: -1 for null, or 1 followed by the value.
 */
package ee.almemex.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class LogDetection$$Parcelable implements Parcelable, ParcelWrapper<LogDetection> {
private LogDetection logDetection;

public LogDetection$$Parcelable(LogDetection logDetection) {
  this.logDetection = logDetection;
}

@Override
public void writeToParcel(Parcel parcel, int flags) {
  LogDetection$$Parcelable.write(logDetection, parcel, flags, new IdentityCollection());
}

public static void write(LogDetection logDetection, Parcel parcel, int flags, IdentityCollection identityMap)  {
  // getKey returns -1 for an instance not yet written; otherwise only its existing key is written
  // and the fields are skipped.
  int identity = identityMap.getKey(logDetection);
  if (identity != -1) {
    parcel.writeInt(identity);
  } else {
    // put assigns a new key, which is written before the fields so read can register the instance
    // under it.
    parcel.writeInt(identityMap.put(logDetection));
    if (logDetection.getCmRadius() == null) {
      parcel.writeInt(-1);
    } else {
      // Example: a cmRadius of 12.5 becomes the int 1 followed by the double 12.5, while a null
      // cmRadius becomes the single int -1.
      parcel.writeInt(1);
      parcel.writeDouble(logDetection.getCmRadius());
    }
    if (logDetection.getQrSize() == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeDouble(logDetection.getQrSize());
    }
    if (logDetection.getAssortment() == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt(logDetection.getAssortment());
    }
    // writeString handles null itself, so qrCode needs no marker.
    parcel.writeString(logDetection.getQrCode());
    if (logDetection.getX() == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt(logDetection.getX());
    }
    if (logDetection.getPxRadius() == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeDouble(logDetection.getPxRadius());
    }
    if (logDetection.getY() == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt(logDetection.getY());
    }
    if (logDetection.getMeasurement() == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt(logDetection.getMeasurement());
    }
    if (logDetection.getCullType() == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt(logDetection.getCullType());
    }
  }
}

@Override
public int describeContents() {
  return 0;
}

@Override
public LogDetection getParcel() {
  return logDetection;
}

public static final Parcelable.Creator<LogDetection$$Parcelable> CREATOR = new Parcelable.Creator<LogDetection$$Parcelable>() {
      	@Override
      	public LogDetection$$Parcelable createFromParcel(Parcel parcel) {
          // A fresh IdentityCollection for each parcel means identities are shared only within one
          // createFromParcel call.
          return new LogDetection$$Parcelable(read(parcel, new IdentityCollection()));
      	}
        
      	@Override
      	public LogDetection$$Parcelable[] newArray(int size) {
      	  return new LogDetection$$Parcelable[size];
      	}
    };

public static LogDetection read(Parcel parcel, IdentityCollection identityMap)  {
  int identity = parcel.readInt();
  if (identityMap.containsKey(identity)) {
    // A reserved key with no finished instance signals a reference back to an object still being
    // built, and reading stops with an exception.
    if (identityMap.isReserved(identity)) { throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory."); }
    return (LogDetection) identityMap.get(identity);
  }

  // The key is reserved and filled with the new empty instance before any of its fields are read.
  int key = identityMap.reserve();
  LogDetection logDetection = new LogDetection();
  identityMap.put(key, logDetection);
  // Each marker is read first; a negative value leaves the field null, otherwise the value after
  // it is read, in the same order write used.
  logDetection.setCmRadius(parcel.readInt() < 0 ? null : (Double) parcel.readDouble());
  logDetection.setQrSize(parcel.readInt() < 0 ? null : (Double) parcel.readDouble());
  logDetection.setAssortment(parcel.readInt() < 0 ? null : parcel.readInt());
  logDetection.setQrCode(parcel.readString());
  logDetection.setX(parcel.readInt() < 0 ? null : parcel.readInt());
  logDetection.setPxRadius(parcel.readInt() < 0 ? null : parcel.readDouble());
  logDetection.setY(parcel.readInt() < 0 ? null : parcel.readInt());
  logDetection.setMeasurement(parcel.readInt() < 0 ? null : parcel.readInt());
  logDetection.setCullType(parcel.readInt() < 0 ? null : parcel.readInt());
  // The instance is also stored under the identity read from the parcel, which is the key that
  // later back-references to it carry.
  identityMap.put(identity, logDetection);
  return logDetection;
}
}
