#!/usr/bin/env bash
# Stand-in for the model downloads, whose archives cannot be fetched here: lays each catalogue model
# (PiperVoices, KokoroVoices.MODEL, WhisperTranscriber.MODEL) into HOME/models as if it had been
# fetched, its folder named after its archive, holding the files its holds list names and .ready.
# The files are empty: the sherpa-onnx stand-in only checks that they are there.
set -eu
models="${1:?usage: stubs/lay-models.sh HOME}/models"
lay() {
    folder="$models/$1"
    shift
    for file in "$@" .ready; do
        mkdir -p "$(dirname "$folder/$file")"
        touch "$folder/$file"
    done
}
for voice in en_US-lessac en_US-amy en_US-kristin en_US-ryan en_US-joe en_GB-alba en_GB-alan; do
    lay "vits-piper-$voice-medium-int8" "$voice-medium.onnx" tokens.txt
done
lay kokoro-int8-multi-lang-v1_0 model.int8.onnx voices.bin tokens.txt espeak-ng-data/phontab
lay sherpa-onnx-whisper-tiny.en tiny.en-encoder.int8.onnx tiny.en-decoder.int8.onnx tiny.en-tokens.txt
