/*
 * Builds a scene tree from plist assets through small static readers that turn absent keys into
 * null, 0, 0f or empty lists. Per-scene values live in the nested Info, and the per-device colors,
 * script values and ranges live in Info.DeviceTypes. Color triples live in ColorSettings.Colors.
 * Each Parcelable class writes its fields in a fixed order and reads them back through a Parcel
 * constructor in the same order. Sub-scenes are whole Scene objects, so construction and parceling
 * both recurse through the tree.
 */
package com.symedex.avea.scenes;

import android.content.res.AssetFileDescriptor;
import android.os.Parcel;
import android.os.Parcelable;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.symedex.avea.util.CommonUtils;
import com.symedex.avea.util.TimeFormats;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * One scene of the catalogue. It is built once from its asset scenes/NAME.plist (the names are listed
 * in Sorting.plist) and is then kept in the saved scenes list, which is never re-read from assets:
 * every field a getter needs is exposed to Gson.
 */
public class Scene implements Parcelable {

    /**
     * Besides the framework, the Parcel constructor uses this creator with createTypedArrayList to
     * rebuild the sub-scene list.
     */
    public static final Parcelable.Creator<Scene> CREATOR = new SceneCreator();

    /**
     * Values of the scene type in Info.
     */
    static final int TYPE_STATIC = 0;
    static final int TYPE_DYNAMIC = 1;
    /**
     * A scene of this type is also reported by isStatic, so code that checks isStatic first
     * handles it as a static scene.
     */
    static final int TYPE_SOLID_COLOR = 2;
    static final int TYPE_SOLID_COLORS_GROUP = 3;
    /**
     * A plist without a "type" key gets 0 from intValue and so counts as static. A value outside
     * 0..4 makes every is* check false.
     */
    static final int TYPE_WAKEUP = 4;

    /**
     * The asset file name without its folder or extension, as passed to the constructor.
     */
    @SerializedName("name") @Expose
    private String name;
    @SerializedName("info") @Expose
    private Info info;
    /**
     * Never read from the asset: it starts false and only setActive or a parcel or JSON copy
     * changes it.
     */
    @SerializedName("active") @Expose
    private boolean active;
    @SerializedName("favorite") @Expose
    private boolean favorite;
    /**
     * Read from the asset's optional boolean "edited" key, false when the key is absent.
     */
    @SerializedName("edited") @Expose
    private boolean edited;
    @SerializedName("backgroundImage") @Expose
    private String backgroundImage;
    /**
     * ARGB ints from CommonUtils.parseArgbColor, converted once at build time so the getters need
     * no parsing.
     */
    @SerializedName("color") @Expose
    private int color;
    @SerializedName("titleColor") @Expose
    private int titleColor;
    @SerializedName("accentColor") @Expose
    private int accentColor;
    @SerializedName("backgroundColor") @Expose
    private int backgroundColor;
    @SerializedName("colorSettings") @Expose
    private ColorSettings colorSettings;
    @SerializedName("sequenceFiles") @Expose
    private List<String> sequenceFiles;
    /**
     * Initialized empty so the asset constructor can add to it. The Parcel constructor replaces it
     * with the list it reads.
     */
    @SerializedName("subScenes") @Expose
    private List<Scene> subScenes = new ArrayList<Scene>();

    /**
     * Builds the scene from assets/scenes/NAME.plist; each name in its subScenes array is built the
     * same way. Colors are "RRGGBB" strings, blend colors 16 hex digits.
     */
    public Scene(String name) throws IOException {
        // The root of the plist must be a dictionary, otherwise the cast throws
        // ClassCastException. A missing asset throws IOException before any field is set.
        NSDictionary dict = readPlist("scenes/" + name + ".plist");
        this.name = name;
        // The defaults of the three bars are the start, mid and end levels.
        info = new SceneInfoBuilder()
                .setSceneId(intValue(dict, "sceneId"))
                .setSceneType(intValue(dict, "type"))
                .setTitle(stringValue(dict, "title"))
                .setColorName(stringValue(dict, "colorName"))
                .setIconName(stringValue(dict, "image"))
                .setStartLevel(floatValue(dict, "brightness"))
                .setMidLevel(floatValue(dict, "vividness"))
                .setEndLevel(floatValue(dict, "saturation"))
                .setDuration(intValue(dict, "duration"))
                .setBulbTypes(deviceTypes(dict, "bulb"))
                .setFlareTypes(deviceTypes(dict, "flare"))
                .build();
        // Scene can assign Info's private fields directly because Info is nested in it. Absent
        // keys leave id and sceneVersion at 0 and the sound fields at null.
        info.id = intValue(dict, "id");
        info.sceneVersion = intValue(dict, "sceneVersion");
        info.soundUri = stringValue(dict, "soundUri");
        info.soundName = stringValue(dict, "soundName");
        // The asset gives the wake-up time as HH:mm; it is stored as its next occurrence.
        String wakeupTime = stringValue(dict, "wakeupTime");
        // Without a "wakeupTime" key the Info keeps a null wake-up time.
        if (wakeupTime != null) {
            // The HH:mm pattern accepts "07:30" and ignores trailing text such as "07:30am", but
            // "7h30" fails at the missing colon and throws ParseException.
            try {
                info.wakeupTime = TimeFormats.getDateTimeFormat().format(
                        TimeFormats.nextOccurrence(new SimpleDateFormat("HH:mm", Locale.US).parse(wakeupTime)));
            } catch (ParseException e) {
                // Wrapping the exception keeps the constructor's only checked exception
                // IOException and names the scene whose time failed.
                throw new IOException(name, e);
            }
        }
        // The cast assumes "edited" holds a plist boolean or number. Any other object type throws
        // ClassCastException.
        NSNumber editedValue = (NSNumber) dict.objectForKey("edited");
        edited = editedValue != null && editedValue.boolValue();
        backgroundImage = stringValue(dict, "backgroundImage");
        color = CommonUtils.parseArgbColor(stringValue(dict, "color"));
        titleColor = CommonUtils.parseArgbColor(stringValue(dict, "titleColor"));
        accentColor = CommonUtils.parseArgbColor(stringValue(dict, "accentColor"));
        backgroundColor = CommonUtils.parseArgbColor(stringValue(dict, "backgroundColor"));
        // Absent "colors" or "deepColors" keys give empty lists here, which the Colors getters
        // then cannot index.
        colorSettings = new ColorSettings(new ColorSettings.Colors(stringList(dict, "colors")),
                new ColorSettings.Colors(stringList(dict, "deepColors")));
        // Kept in the asset's array order.
        sequenceFiles = stringList(dict, "sequences");
        // Sub-scenes are built depth-first, each from its own asset. The whole tree is loaded
        // before this constructor returns, and an IOException from any sub-scene ends this one as
        // well.
        for (String subSceneName : stringList(dict, "subScenes")) {
            subScenes.add(new Scene(subSceneName));
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or moving a field in
     * one method without the other shifts every later read.
     */
    Scene(Parcel source) {
        name = source.readString();
        // Info's class loader is passed so the Info class can be resolved on unmarshalling.
        info = source.readParcelable(Info.class.getClassLoader());
        // Booleans travel as ints: 0 reads back as false, and any other value as true.
        active = source.readInt() != 0;
        favorite = source.readInt() != 0;
        edited = source.readInt() != 0;
        backgroundImage = source.readString();
        color = source.readInt();
        titleColor = source.readInt();
        accentColor = source.readInt();
        backgroundColor = source.readInt();
        // The colors list comes first and the deep colors second, matching the two writeStringList
        // calls. Both are wrapped back into Colors.
        colorSettings = new ColorSettings(new ColorSettings.Colors(source.createStringArrayList()),
                new ColorSettings.Colors(source.createStringArrayList()));
        sequenceFiles = source.createStringArrayList();
        // Each element is rebuilt by this class's Parcel constructor, so nested sub-scenes are
        // restored at every depth.
        subScenes = source.createTypedArrayList(CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order of the Parcel constructor and must change with
        // it.
        dest.writeString(name);
        dest.writeParcelable(info, flags);
        dest.writeInt(active ? 1 : 0);
        dest.writeInt(favorite ? 1 : 0);
        dest.writeInt(edited ? 1 : 0);
        dest.writeString(backgroundImage);
        dest.writeInt(color);
        dest.writeInt(titleColor);
        dest.writeInt(accentColor);
        dest.writeInt(backgroundColor);
        // Only the raw value lists are written, not the Colors objects. The reader wraps them
        // again.
        dest.writeStringList(colorSettings.colors.values);
        dest.writeStringList(colorSettings.deepColors.values);
        dest.writeStringList(sequenceFiles);
        // Each sub-scene writes itself through its own writeToParcel, so the whole tree is
        // flattened into the parcel.
        dest.writeTypedList(subScenes);
    }

    @Override
    public int describeContents() {
        // Zero because the scene holds no file descriptors.
        return 0;
    }

    private static NSDictionary readPlist(String assetName) throws IOException {
        InputStream inputStream = CommonUtils.getAppContext().getAssets().open(assetName);
        // The finally block closes the stream whether parsing returns or throws.
        try {
            return (NSDictionary) PropertyListParser.parse(inputStream);
        } catch (PropertyListFormatException | ParseException | ParserConfigurationException | SAXException e) {
            // The parser's checked exceptions become one IOException that carries the asset path,
            // so callers only catch IOException.
            throw new IOException(assetName, e);
        } finally {
            inputStream.close();
        }
    }

    private static String stringValue(NSDictionary dict, String key) {
        NSObject value = dict.objectForKey(key);
        // A present value of another plist type, such as a number, makes the cast throw
        // ClassCastException.
        return value != null ? ((NSString) value).getContent() : null;
    }

    private static int intValue(NSDictionary dict, String key) {
        NSObject value = dict.objectForKey(key);
        // An absent key gives 0; a present non-number value throws ClassCastException.
        return value != null ? ((NSNumber) value).intValue() : 0;
    }

    private static float floatValue(NSDictionary dict, String key) {
        NSObject value = dict.objectForKey(key);
        // An absent key gives 0f, which for a level means the bottom of its range.
        return value != null ? ((NSNumber) value).floatValue() : 0f;
    }

    /**
     * An absent key gives an empty list.
     */
    private static List<String> stringList(NSDictionary dict, String key) {
        // A fresh list is built on each call, so each field that receives one holds its own list.
        List<String> result = new ArrayList<String>();
        // Every array element must be a plist string, since each one is cast to NSString.
        NSArray array = (NSArray) dict.objectForKey(key);
        if (array != null) {
            for (NSObject item : array.getArray()) {
                result.add(((NSString) item).getContent());
            }
        }
        return result;
    }

    private static Info.DeviceTypes deviceTypes(NSDictionary dict, String key) {
        NSDictionary types = (NSDictionary) dict.objectForKey(key);
        // A missing "bulb" or "flare" dictionary leaves that DeviceTypes null, so getBulbTypes or
        // getFlareTypes can return null.
        return types != null ? new Info.DeviceTypes(types) : null;
    }

    private AssetFileDescriptor openSound(String assetName) {
        AssetFileDescriptor result = null;
        try {
            result = CommonUtils.getAppContext().getAssets().openFd(assetName);
        } catch (IOException e) {
            // The failure is only printed; callers see null and must check for it.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The sound of "avea://morning_birds". Returns null if the asset cannot be opened.
     */
    public AssetFileDescriptor getMorningBirdsAsset() {
        // Opened with openFd, so the asset must be stored uncompressed for the descriptor to open.
        return openSound("sounds/morning_birds.wav");
    }

    /**
     * The sound that ends the alarm. Returns null if the asset cannot be opened.
     */
    public AssetFileDescriptor getAlarmAsset() {
        return openSound("sounds/alarm.wav");
    }

    public Info getInfo() {
        return info;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Set in the asset for a scene whose values carry over when the list is rebuilt from assets.
     */
    public boolean isEdited() {
        return edited;
    }

    /**
     * Universal Image Loader URI, e.g. assets://images/NAME.png.
     */
    public String getImage() {
        // Comes from the asset's "image" key, which the constructor passes to the builder as the
        // icon name.
        return info.iconName;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public int getColor() {
        return color;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public ColorSettings getColorSettings() {
        return colorSettings;
    }

    /**
     * Asset paths of the SequenceCompiler scripts, in the order they are written to the bulbs.
     */
    public List<String> getSequenceFiles() {
        return sequenceFiles;
    }

    public List<Scene> getSubScenes() {
        return subScenes;
    }

    /**
     * False both for a null list and for an empty one.
     */
    public boolean hasSubScenes() {
        return subScenes != null && !subScenes.isEmpty();
    }

    /**
     * With sceneType 2 this and isStatic are both true. With sceneType 3 only isSolidColorsGroup
     * is true.
     */
    public boolean isSolidColor() {
        return info.sceneType == TYPE_SOLID_COLOR;
    }

    public boolean isSolidColorsGroup() {
        return info.sceneType == TYPE_SOLID_COLORS_GROUP;
    }

    public boolean isWakeup() {
        return info.sceneType == TYPE_WAKEUP;
    }

    public boolean isDynamic() {
        return info.sceneType == TYPE_DYNAMIC;
    }

    /**
     * Solid colors are static too: both are applied at once from their color blend.
     */
    public boolean isStatic() {
        // Example: sceneType 0 or 2 gives true, while 1, 3 and 4 give false.
        return info.sceneType == TYPE_STATIC || info.sceneType == TYPE_SOLID_COLOR;
    }

    /**
     * Low, mid and high colors that CommonUtils.blendSceneColors blends: colors for bulbs, deep
     * colors for flares.
     */
    public static class ColorSettings {
        @SerializedName("colors") @Expose
        private Colors colors;
        @SerializedName("deepColors") @Expose
        private Colors deepColors;

        /**
         * Holds the given Colors instances as they are; both constructors of Scene pass wrappers
         * around freshly read lists.
         */
        ColorSettings(Colors colors, Colors deepColors) {
            this.colors = colors;
            this.deepColors = deepColors;
        }

        public Colors getColors() {
            return colors;
        }

        public Colors getDeepColors() {
            return deepColors;
        }

        /**
         * Three colors of 16 hex digits, low to high.
         */
        public static class Colors {
            /**
             * Read by index: entry 0 is low, 1 is mid and 2 is high.
             */
            @SerializedName("values") @Expose
            private List<String> values;

            Colors(List<String> values) {
                this.values = values;
            }

            /**
             * With fewer than three entries the matching getter throws IndexOutOfBoundsException,
             * for example getHighColor on a two-entry list.
             */
            public String getLowColor() {
                return values.get(0);
            }

            public String getMidColor() {
                return values.get(1);
            }

            public String getHighColor() {
                return values.get(2);
            }
        }
    }

    /**
     * Per-scene values. The user's values (brightness, vividness, saturation, wake-up time, sound)
     * start at the asset's defaults and are saved with the scene list. Vividness is the level sent
     * as bulb brightness (mapped through the device type's temperature range); saturation is the
     * position in the color blend.
     */
    public static class Info implements Parcelable {

        /**
         * The outer Scene's Parcel constructor reads its Info through readParcelable, which needs
         * this creator.
         */
        public static final Parcelable.Creator<Info> CREATOR = new SceneInfoCreator();

        @SerializedName("id") @Expose
        private int id;
        @SerializedName("sceneId") @Expose
        private int sceneId;
        @SerializedName("sceneVersion") @Expose
        private int sceneVersion;
        @SerializedName("sceneType") @Expose
        private int sceneType;
        @SerializedName("title") @Expose
        private String title;
        @SerializedName("subtitle") @Expose
        private String subtitle;
        @SerializedName("iconName") @Expose
        private String iconName;
        @SerializedName("colorName") @Expose
        private String colorName;
        @SerializedName("startLevel") @Expose
        private float startLevel;
        @SerializedName("endLevel") @Expose
        private float endLevel;
        @SerializedName("midLevel") @Expose
        private float midLevel;
        @SerializedName("duration") @Expose
        private int duration;
        @SerializedName("startTemp") @Expose
        private float startTemp;
        @SerializedName("endTemp") @Expose
        private float endTemp;
        @SerializedName("bulbTypes") @Expose
        private DeviceTypes bulbTypes;
        @SerializedName("flareTypes") @Expose
        private DeviceTypes flareTypes;
        @SerializedName("rawOn") @Expose
        private String rawOn;
        @SerializedName("rawOff") @Expose
        private String rawOff;
        @SerializedName("rawStatus") @Expose
        private String rawStatus;
        @SerializedName("brightness") @Expose
        private float brightness;
        @SerializedName("vividness") @Expose
        private float vividness;
        @SerializedName("saturation") @Expose
        private float saturation;
        @SerializedName("wakeupTime") @Expose
        private String wakeupTime;
        @SerializedName("soundUri") @Expose
        private String soundUri;
        @SerializedName("soundName") @Expose
        private String soundName;

        /**
         * The start level is the default brightness, the mid level the default vividness and the
         * end level the default saturation; the user's values start there.
         */
        public Info(int sceneId, int sceneType, String title, String subtitle, String iconName, String colorName,
                    float startLevel, float endLevel, float midLevel, int duration, float startTemp, float endTemp,
                    DeviceTypes bulbTypes, DeviceTypes flareTypes, String rawOn, String rawOff,
                    String rawStatus) {
            // This constructor does not set id, sceneVersion, wakeupTime, soundUri or soundName,
            // so they stay 0 or null until assigned.
            this.sceneId = sceneId;
            this.sceneType = sceneType;
            this.title = title;
            this.subtitle = subtitle;
            this.iconName = iconName;
            this.colorName = colorName;
            // In the parameter list endLevel comes before midLevel, so a positional call passes
            // saturation's default ahead of vividness's.
            this.startLevel = startLevel;
            this.endLevel = endLevel;
            this.midLevel = midLevel;
            this.duration = duration;
            this.startTemp = startTemp;
            this.endTemp = endTemp;
            this.bulbTypes = bulbTypes;
            this.flareTypes = flareTypes;
            this.rawOn = rawOn;
            this.rawOff = rawOff;
            this.rawStatus = rawStatus;
            // The defaults stay in the level fields, so after setBrightness(0.3) on a scene with
            // startLevel 0.8, getDefaultBrightness still returns 0.8.
            brightness = startLevel;
            vividness = midLevel;
            saturation = endLevel;
        }

        /**
         * Mirrors writeToParcel field by field; the three floats after colorName come in start,
         * end, mid order.
         */
        Info(Parcel source) {
            id = source.readInt();
            sceneId = source.readInt();
            sceneVersion = source.readInt();
            sceneType = source.readInt();
            title = source.readString();
            subtitle = source.readString();
            iconName = source.readString();
            colorName = source.readString();
            startLevel = source.readFloat();
            endLevel = source.readFloat();
            midLevel = source.readFloat();
            duration = source.readInt();
            startTemp = source.readFloat();
            endTemp = source.readFloat();
            // A null DeviceTypes written with writeParcelable reads back as null, so a scene with
            // no flare entry keeps a null flareTypes.
            bulbTypes = source.readParcelable(DeviceTypes.class.getClassLoader());
            flareTypes = source.readParcelable(DeviceTypes.class.getClassLoader());
            rawOn = source.readString();
            rawOff = source.readString();
            rawStatus = source.readString();
            brightness = source.readFloat();
            vividness = source.readFloat();
            saturation = source.readFloat();
            wakeupTime = source.readString();
            soundUri = source.readString();
            soundName = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order written here must stay identical to the reads in the Parcel constructor
            // above.
            dest.writeInt(id);
            dest.writeInt(sceneId);
            dest.writeInt(sceneVersion);
            dest.writeInt(sceneType);
            dest.writeString(title);
            dest.writeString(subtitle);
            dest.writeString(iconName);
            dest.writeString(colorName);
            dest.writeFloat(startLevel);
            dest.writeFloat(endLevel);
            dest.writeFloat(midLevel);
            dest.writeInt(duration);
            dest.writeFloat(startTemp);
            dest.writeFloat(endTemp);
            dest.writeParcelable(bulbTypes, flags);
            dest.writeParcelable(flareTypes, flags);
            dest.writeString(rawOn);
            dest.writeString(rawOff);
            dest.writeString(rawStatus);
            dest.writeFloat(brightness);
            dest.writeFloat(vividness);
            dest.writeFloat(saturation);
            dest.writeString(wakeupTime);
            dest.writeString(soundUri);
            dest.writeString(soundName);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The app's id of the scene: intents and SceneManager's index use it.
         */
        public int getId() {
            return id;
        }

        /**
         * The scene id written to the bulbs.
         */
        public int getSceneId() {
            return sceneId;
        }

        public int getSceneVersion() {
            return sceneVersion;
        }

        public String getTitle() {
            return title;
        }

        public String getColorName() {
            return colorName;
        }

        public int getDuration() {
            return duration;
        }

        public DeviceTypes getBulbTypes() {
            return bulbTypes;
        }

        public DeviceTypes getFlareTypes() {
            return flareTypes;
        }

        /**
         * Returns the asset default, unaffected by setBrightness.
         */
        public float getDefaultBrightness() {
            return startLevel;
        }

        /**
         * Returns the mid level, unaffected by setVividness.
         */
        public float getDefaultVividness() {
            return midLevel;
        }

        public float getBrightness() {
            return brightness;
        }

        public void setBrightness(float brightness) {
            this.brightness = brightness;
        }

        public float getVividness() {
            return vividness;
        }

        public void setVividness(float vividness) {
            this.vividness = vividness;
        }

        public float getSaturation() {
            return saturation;
        }

        public void setSaturation(float saturation) {
            this.saturation = saturation;
        }

        /**
         * Stored in TimeFormats.getDateTimeFormat().
         */
        public String getWakeupTime() {
            return wakeupTime;
        }

        /**
         * Stored as given, without parsing, so the caller must supply the TimeFormats date-time
         * text.
         */
        public void setWakeupTime(String wakeupTime) {
            this.wakeupTime = wakeupTime;
        }

        /**
         * "avea://morning_birds", "avea://none" or a content uri.
         */
        public String getSoundUri() {
            return soundUri;
        }

        public void setSoundUri(String soundUri) {
            this.soundUri = soundUri;
        }

        public String getSoundName() {
            return soundName;
        }

        public void setSoundName(String soundName) {
            this.soundName = soundName;
        }

        /**
         * What one kind of device (bulb or flare) gets for the scene: its color (16 hex digits),
         * the values of the {{name}} placeholders in the sequence scripts, and the ranges the 0..1
         * levels are mapped into.
         */
        public static class DeviceTypes implements Parcelable {

            public static final Parcelable.Creator<DeviceTypes> CREATOR = new DeviceTypesCreator();

            @SerializedName("color") @Expose
            private String color;
            /**
             * Initialized empty so both constructors can fill it with put.
             */
            @SerializedName("sequenceValues") @Expose
            private HashMap<String, String> sequenceValues = new HashMap<String, String>();
            @SerializedName("minBrightness") @Expose
            private int minBrightness;
            @SerializedName("maxBrightness") @Expose
            private int maxBrightness;
            @SerializedName("minTemperature") @Expose
            private int minTemperature;
            @SerializedName("maxTemperature") @Expose
            private int maxTemperature;

            /**
             * Built from one "bulb" or "flare" dictionary of the scene asset.
             */
            DeviceTypes(NSDictionary dict) {
                color = stringValue(dict, "color");
                NSDictionary values = (NSDictionary) dict.objectForKey("values");
                if (values != null) {
                    for (Map.Entry<String, NSObject> entry : values.entrySet()) {
                        // Every value is turned into text, so an integer 5 in the plist is stored
                        // as "5" for substitution into the scripts.
                        sequenceValues.put(entry.getKey(), entry.getValue().toJavaObject().toString());
                    }
                }
                // An absent range key leaves that bound at 0.
                minBrightness = intValue(dict, "minBrightness");
                maxBrightness = intValue(dict, "maxBrightness");
                minTemperature = intValue(dict, "minTemperature");
                maxTemperature = intValue(dict, "maxTemperature");
            }

            DeviceTypes(Parcel source) {
                color = source.readString();
                // The entry count comes first, then that many key and value pairs. HashMap
                // iteration order does not matter because each pair is put back by key.
                int count = source.readInt();
                for (int i = 0; i < count; i++) {
                    sequenceValues.put(source.readString(), source.readString());
                }
                minBrightness = source.readInt();
                maxBrightness = source.readInt();
                minTemperature = source.readInt();
                maxTemperature = source.readInt();
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(color);
                dest.writeInt(sequenceValues.size());
                for (Map.Entry<String, String> entry : sequenceValues.entrySet()) {
                    dest.writeString(entry.getKey());
                    dest.writeString(entry.getValue());
                }
                dest.writeInt(minBrightness);
                dest.writeInt(maxBrightness);
                dest.writeInt(minTemperature);
                dest.writeInt(maxTemperature);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            public String getColor() {
                return color;
            }

            /**
             * Returns the live map itself, so changes made through it show in this scene and in
             * what is parceled or saved later.
             */
            public Map<String, String> getSequenceValues() {
                return sequenceValues;
            }

            /**
             * The bounds are stored as read from the asset; nothing here checks that min is not
             * greater than max.
             */
            public int getMinBrightness() {
                return minBrightness;
            }

            public int getMaxBrightness() {
                return maxBrightness;
            }

            public int getMinTemperature() {
                return minTemperature;
            }

            public int getMaxTemperature() {
                return maxTemperature;
            }
        }
    }
}
