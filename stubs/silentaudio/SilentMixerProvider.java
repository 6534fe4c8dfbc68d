/*
 * Stand-in for a sound device (hardware), which these machines do not have: a silent mixer whose
 * clips take their sound and play nothing for its length. Registered as a service in
 * stubs/META-INF/services/javax.sound.sampled.spi.MixerProvider; the JDK lists it after its own
 * mixers, so a real device, where there is one, is normally taken first.
 */
package silentaudio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Provides the one silent mixer. It gives clips only; they send no line events.
 */
public class SilentMixerProvider
        extends MixerProvider
{
    private static final Mixer.Info INFO = new Mixer.Info( "Silent mixer", "sensor server", "Plays nothing",
            "1.0" )
    {
    };

    private static final Line.Info CLIP_INFO = new Line.Info( Clip.class );

    private static final Mixer MIXER = new SilentMixer();

    @Override
    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] { INFO };
    }

    /**
     * @param info the silent mixer's info, or null for this provider's default (the same mixer)
     */
    @Override
    public Mixer getMixer( Mixer.Info info )
    {
        if ( null != info && !INFO.equals( info ) )
        {
            throw new IllegalArgumentException( "No such mixer: " + info );
        }
        return MIXER;
    }

    /**
     * What the mixer and its clips share: no controls, no listeners, an open flag.
     */
    private abstract static class SilentLine
            implements Line
    {
        protected boolean open;

        @Override
        public void open()
        {
            open = true;
        }

        @Override
        public void close()
        {
            open = false;
        }

        @Override
        public boolean isOpen()
        {
            return open;
        }

        @Override
        public Control[] getControls()
        {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported( Control.Type control )
        {
            return false;
        }

        @Override
        public Control getControl( Control.Type control )
        {
            throw new IllegalArgumentException( "No controls on a silent line" );
        }

        /**
         * Listeners are dropped and never called, unlike a javax.sound line, which sends them
         * OPEN, CLOSE, START and STOP line events.
         */
        @Override
        public void addLineListener( LineListener listener )
        {
        }

        @Override
        public void removeLineListener( LineListener listener )
        {
        }
    }

    /**
     * Hands out a new clip for each clip (or plain line) asked for; it does not keep the lines it
     * gave and can not synchronise them.
     */
    private static class SilentMixer
            extends SilentLine
            implements Mixer
    {
        @Override
        public Line.Info getLineInfo()
        {
            return new Line.Info( Mixer.class );
        }

        @Override
        public Mixer.Info getMixerInfo()
        {
            return INFO;
        }

        @Override
        public Line.Info[] getSourceLineInfo()
        {
            return new Line.Info[] { CLIP_INFO };
        }

        @Override
        public Line.Info[] getTargetLineInfo()
        {
            return new Line.Info[0];
        }

        @Override
        public Line.Info[] getSourceLineInfo( Line.Info info )
        {
            return isLineSupported( info ) ? getSourceLineInfo() : new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo( Line.Info info )
        {
            return new Line.Info[0];
        }

        @Override
        public boolean isLineSupported( Line.Info info )
        {
            return info.getLineClass().isAssignableFrom( Clip.class );
        }

        @Override
        public Line getLine( Line.Info info )
        {
            if ( !isLineSupported( info ) )
            {
                throw new IllegalArgumentException( "The silent mixer gives clips only, not " + info );
            }
            return new SilentClip();
        }

        @Override
        public int getMaxLines( Line.Info info )
        {
            return isLineSupported( info ) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        @Override
        public Line[] getSourceLines()
        {
            return new Line[0];
        }

        @Override
        public Line[] getTargetLines()
        {
            return new Line[0];
        }

        @Override
        public void synchronize( Line[] lines, boolean maintainSync )
        {
            throw new IllegalArgumentException( "The silent mixer does not synchronise lines" );
        }

        @Override
        public void unsynchronize( Line[] lines )
        {
            throw new IllegalArgumentException( "The silent mixer does not synchronise lines" );
        }

        @Override
        public boolean isSynchronizationSupported( Line[] lines, boolean maintainSync )
        {
            return false;
        }
    }

    /**
     * Keeps only the format and length of its sound; "plays" by the clock: while started it runs
     * until its length (times the loops) has passed. Loops always take the whole clip.
     */
    private static class SilentClip
            extends SilentLine
            implements Clip
    {
        private AudioFormat format;
        private int         frames;
        /** Frame position when stopped, or where the current run started. */
        private long        position;
        private boolean     started;
        private long        startNanos;
        /** Further passes after the first, or LOOP_CONTINUOUSLY. */
        private int         loops;

        @Override
        public void open()
        {
            throw new IllegalArgumentException( "A clip opens with its sound" );
        }

        @Override
        public void open( AudioFormat format, byte[] data, int offset, int bufferSize )
        {
            this.format = format;
            frames = bufferSize / format.getFrameSize();
            position = 0;
            open = true;
        }

        @Override
        public void open( AudioInputStream stream )
                throws IOException
        {
            byte[] data = stream.readAllBytes();
            open( stream.getFormat(), data, 0, data.length );
        }

        @Override
        public void close()
        {
            stop();
            super.close();
        }

        @Override
        public Line.Info getLineInfo()
        {
            return new DataLine.Info( Clip.class, format );
        }

        @Override
        public AudioFormat getFormat()
        {
            return format;
        }

        @Override
        public int getFrameLength()
        {
            return frames;
        }

        @Override
        public long getMicrosecondLength()
        {
            return toMicroseconds( frames );
        }

        @Override
        public int getBufferSize()
        {
            return frames * format.getFrameSize();
        }

        @Override
        public int available()
        {
            return 0;
        }

        @Override
        public void start()
        {
            loop( 0 );
        }

        @Override
        public void loop( int count )
        {
            loops = count;
            startNanos = System.nanoTime();
            started = true;
        }

        @Override
        public void stop()
        {
            position = getLongFramePosition();
            started = false;
        }

        @Override
        public void drain()
        {
            while ( isRunning() )
            {
                try
                {
                    Thread.sleep( 5 );
                }
                catch ( InterruptedException e )
                {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        @Override
        public void flush()
        {
        }

        /**
         * @return frames passed since the start of the first pass of the current run
         */
        private long played()
        {
            return position + (long) ( ( System.nanoTime() - startNanos ) * (double) format.getFrameRate() / 1e9 );
        }

        private long runFrames()
        {
            return (long) frames * ( loops + 1 );
        }

        @Override
        public boolean isRunning()
        {
            return started && ( LOOP_CONTINUOUSLY == loops || played() < runFrames() );
        }

        @Override
        public boolean isActive()
        {
            return isRunning();
        }

        @Override
        public long getLongFramePosition()
        {
            if ( !started || 0 == frames )
            {
                return position;
            }
            return isRunning() ? played() % frames : frames;
        }

        @Override
        public int getFramePosition()
        {
            return (int) getLongFramePosition();
        }

        @Override
        public long getMicrosecondPosition()
        {
            return toMicroseconds( getLongFramePosition() );
        }

        @Override
        public void setFramePosition( int frame )
        {
            position = frame;
            startNanos = System.nanoTime();
        }

        @Override
        public void setMicrosecondPosition( long microseconds )
        {
            setFramePosition( (int) ( microseconds * format.getFrameRate() / 1e6 ) );
        }

        /**
         * The loop points are ignored here, unlike a javax.sound clip, where they set the frames
         * between which loop repeats. In this stub each pass of a loop covers the whole clip, from
         * frame 0 to the frame length.
         */
        @Override
        public void setLoopPoints( int start, int end )
        {
        }

        @Override
        public float getLevel()
        {
            return AudioSystem.NOT_SPECIFIED;
        }

        private long toMicroseconds( long frameCount )
        {
            return (long) ( frameCount * 1e6 / format.getFrameRate() );
        }
    }
}
