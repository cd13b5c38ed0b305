/*
 * Decodes an MPEG-4 AudioSpecificConfig bit string into an object type, sample rate, channel
 * configuration and flags. parse is the only way to get an instance. It reads the fields in stream
 * order through one BitStream and throws StreamException for object types and options it cannot
 * handle. A program config element or an SBR sync extension found later may replace the values
 * read earlier. The reader is destroyed in a finally block, so it is released whether parsing
 * succeeds or fails.
 */
package unnamed;

import net.sourceforge.jaad.aac.AACException;
import net.sourceforge.jaad.aac.ChannelConfiguration;
import net.sourceforge.jaad.aac.Profile;
import net.sourceforge.jaad.aac.syntax.BitStream;
import net.sourceforge.jaad.aac.syntax.PCE;

/**
 * The MPEG-4 audio specific configuration.
 */
public final class AudioSpecificConfig {
  /** The audio object type */
  public Profile objectType = Profile.AAC_MAIN;
  /**
   * Set only on the explicit SBR path. There it keeps the AAC_SBR type read first, while
   * objectType is replaced by the inner type read after it.
   */
  private Profile baseObjectType = Profile.UNKNOWN;

  /** Sampling frequency */
  public SampleRate sampleRate = SampleRate.unknown;

  /** Mono, stereo... */
  public ChannelConfiguration channelConfig = ChannelConfiguration.CHANNEL_CONFIG_UNSUPPORTED;

  /** Frame length flag */
  public boolean frameLengthFlag = false; // 1 = 960 sample frame, 0 = 1024 sample frame

  private boolean coreCoderPresent;

  /**
   * Filled from 14 bits only when coreCoderPresent is set, otherwise 0.
   */
  private int coreCoderDelay;

  /** Whether extension fields follow */
  private boolean extensionFlag;

  /** Spectral Band Replication */
  private boolean sbrPresent = false;

  /** Whether the extension sample rate index equals the base one */
  public boolean sbrPresentExplicit = false;

  private boolean errorResilient = true;

  /** Flags read from the extension for error resilient object types */
  public boolean hasSbrDataBits = false;

  public boolean hasSbrHeader = false;

  public boolean hasSbrCrc = false;

  /**
   * Private, so instances come only from parse.
   */
  private AudioSpecificConfig() {
  }

  public final ChannelConfiguration getChannelConfig() {
    return channelConfig;
  }

  public final void setChannelConfig(ChannelConfiguration channelConfig) {
    this.channelConfig = channelConfig;
  }

  /**
   * parse throws when the flag is set, so a parsed config always reports 1024 here.
   */
  public final int getFrameLength() {
    if (frameLengthFlag) {
      return 960;
    } else {
      return 1024;
    }
  }

  public final Profile getObjectType() {
    return objectType;
  }

  public final SampleRate getSampleRate() {
    return sampleRate;
  }

  public final boolean isErrorResilient() {
    return errorResilient;
  }

  /**
   * Decode the mpeg-4 audio specific configuration byte array
   *
   * @param data the encoded configuration
   * @return the decoded configuration
   * @throws StreamException if the configuration is not supported
   */
  public static AudioSpecificConfig parse(byte[] data) throws StreamException {
    AudioSpecificConfig config;
    int index;

    BitStream bitReader = new BitStream();
    bitReader.setData(data);
    try {
      config = new AudioSpecificConfig();

      config.objectType = readObjectType(bitReader);

      // 4-bit sample rate index, or 0xf followed by an explicit 24-bit rate
      if ((index = bitReader.readBits(4)) == 0xf) {
        // Index 15 is the escape value: the rate itself follows in 24 bits, so it is looked up by
        // rate instead of by index.
        config.sampleRate = SampleRate.bySampleRate(bitReader.readBits(24));
      } else {
        config.sampleRate = SampleRate.byIndex(index);
      }

      config.channelConfig = ChannelConfiguration.forInt(bitReader.readBits(4));
      // On the explicit SBR path the extension sample rate index comes next and then the inner
      // object type. The general audio fields that the other branch reads are not read here.
      if (Profile.AAC_SBR == config.objectType) {
        config.baseObjectType = config.objectType;
        config.sbrPresent = true;
        index = bitReader.readBits(4);
        // This comparison must run before sampleRate is replaced on the next line, otherwise it
        // would compare the new index with itself.
        config.sbrPresentExplicit = config.sampleRate.index == index;
        config.sampleRate = SampleRate.byIndex(index);
        config.objectType = readObjectType(bitReader);
        config.errorResilient = config.objectType.isErrorResilientProfile();
      } else {
        // Only these object types are decoded
        if (Profile.AAC_MAIN != config.objectType
                && Profile.AAC_LC != config.objectType
                && Profile.AAC_SSR != config.objectType
                && Profile.AAC_LTP != config.objectType
                && Profile.ER_AAC_LC != config.objectType
                && Profile.ER_AAC_LTP != config.objectType
                && Profile.ER_AAC_LD != config.objectType) {
          throw new StreamException("profile not supported: " + config.objectType.getIndex());
        } else {
          config.errorResilient = config.objectType.isErrorResilientProfile();
          // General audio fields, in stream order: frame length flag, core coder flag with
          // optional delay, extension flag.
          config.frameLengthFlag = bitReader.readBool();
          if (config.frameLengthFlag) {
            throw new StreamException("config uses 960-sample frames, not yet supported");
          }
          config.coreCoderPresent = bitReader.readBool();
          config.coreCoderDelay = config.coreCoderPresent ? bitReader.readBits(14) : 0;
          if (config.extensionFlag = bitReader.readBool()) {
            if (config.objectType.isErrorResilientProfile()) {
              config.hasSbrDataBits = bitReader.readBool();
              config.hasSbrHeader = bitReader.readBool();
              config.hasSbrCrc = bitReader.readBool();
            }
            // This extension bit is read only to advance the reader past it; its value is not
            // kept.
            bitReader.readBit(); // Reads the next extension bit
          }

          // The channels are defined by a program config element
          if (config.channelConfig == ChannelConfiguration.CHANNEL_CONFIG_NONE) {
            // Three bits are skipped before the element is decoded. The element's object type and
            // sample rate then replace the values read earlier. Its channel count is mapped
            // through ChannelConfiguration.byIndex.
            bitReader.skipBits(3);
            PCE pce = new PCE();
            pce.decode(bitReader);
            config.objectType = pce.getProfile();
            config.sampleRate = SampleRate.byIndex(pce.getSampleFrequency().getIndex());
            config.channelConfig = ChannelConfiguration.forInt(pce.getChannelCount());
          }

          // The sync word takes 11 bits, so with 10 or fewer bits left the config is returned as
          // it stands.
          if (bitReader.getBitsLeft() <= 10) {
            // Not enough bits left for a sync extension
            return config;
          }
          // Only sync word 0x2b7 is handled; any other value falls through and the config is
          // returned unchanged.
          switch (bitReader.readBits(11)) { // sync extension for SBR
            case 0x2b7: {
              Profile audioObjectType;

              audioObjectType = Profile.forInt(bitReader.readBits(5));
              if (audioObjectType.equals(Profile.AAC_SBR)) {
                config.sbrPresent = bitReader.readBool();
                if (config.sbrPresent) {
                  config.objectType = audioObjectType;
                  // When the extension rate index equals the base rate's index, sbrPresentExplicit
                  // is set. Index 15 would need a 24-bit explicit rate, which is rejected just
                  // below.
                  if ((index = bitReader.readBits(4)) == config.sampleRate.index) {
                    config.sbrPresentExplicit = true;
                  }

                  if (index == 0xf) {
                    throw new StreamException("sample rate specified explicitly, not supported yet!");
                  }
                }
              }
              break;
            }
          }
        }
      }
    } catch (AACException e) {
      throw StreamException.wrap(e);
    } finally {
      bitReader.destroy();
    }

    return config;
  }

  private static Profile readObjectType(BitStream reader) throws AACException {
    int objectType;
    // Five bits give the type. The value 31 is an escape, where 6 more bits give 32 plus their
    // value; for example, 31 followed by 5 gives type 37.
    if ((objectType = reader.readBits(5)) == 31) {
      objectType = 32 + reader.readBits(6);
    }

    return Profile.forInt(objectType);
  }

}
